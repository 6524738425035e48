// Stand-in for app-theme-engine's Config (not on Maven Central): theme colours stored per ATE key in the default SharedPreferences.
package com.afollestad.appthemeengine;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

public final class Config {

    private static final int DEFAULT_PRIMARY_COLOR = Color.parseColor("#2196F3");
    private static final int DARK_TEXT_COLOR = Color.parseColor("#DE000000");
    private static final int LIGHT_TEXT_COLOR = Color.WHITE;

    private Config() {
    }

    public static int primaryColor(Context context, String ateKey) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(ateKey + "_primary_color", DEFAULT_PRIMARY_COLOR);
    }

    public static int textColorPrimary(Context context, String ateKey) {
        int def = "light_theme".equals(ateKey) ? DARK_TEXT_COLOR : LIGHT_TEXT_COLOR;
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(ateKey + "_text_color_primary", def);
    }
}
