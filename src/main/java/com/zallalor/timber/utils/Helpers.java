/*
 * Maps the stored theme to a key. "light" gives "light_theme", and any other value gives
 * "dark_theme". A null context falls back to "light_theme".
 */
package com.zallalor.timber.utils;

import android.content.Context;

public class Helpers {

    public static String getATEKey(Context context) {
        if (context == null) {
            return "light_theme";
        }
        return PreferencesUtility.getInstance(context).getTheme().equals("light") ? "light_theme" : "dark_theme";
    }
}
