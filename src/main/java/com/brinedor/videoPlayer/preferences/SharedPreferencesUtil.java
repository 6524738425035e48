/*
 * Static helpers that read and write boolean and string values in the app's default
 * SharedPreferences. Each call fetches that store again, so nothing is cached between calls, and a
 * missing key gives the default passed in.
 */
package com.brinedor.videoPlayer.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharedPreferencesUtil {

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        // apply() writes to disk in the background, but the in-memory value changes at once, so a
        // read right after this call already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getStringByKey(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void saveStringByKey(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
