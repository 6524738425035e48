/*
 * Gives one cached accessor for app settings. The theme comes from the default shared preferences,
 * while the Wi-Fi-only download flag comes from a separate private preferences file.
 */
package com.zallalor.timber.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PreferencesUtility {

    private static final String THEME_PREFERENCE = "theme_preference";

    // GlobalData.setWifiDownloadOnly writes this file and key.
    private static final String APP_SETTING = "app_setting";
    private static final String WIFI_DOWNLOAD_ONLY = "is_wifi_download_only";

    private static PreferencesUtility sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private PreferencesUtility(final Context context) {
        // Keeps the application context, so the cached instance does not hold on to an activity
        // passed in by a caller.
        mContext = context.getApplicationContext();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public static synchronized PreferencesUtility getInstance(final Context context) {
        // tied to the current Application: a new one (as each Robolectric test makes) reads its own
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new PreferencesUtility(context);
        }
        return sInstance;
    }

    /**
     * "light", "dark" or "black".
     */
    public String getTheme() {
        // Falls back to "light" when no theme was ever saved, which Helpers then turns into
        // "light_theme".
        return mPreferences.getString(THEME_PREFERENCE, "light");
    }

    public boolean downloadOnlyWhenWifi() {
        // Opens that file on each call instead of caching it, so a value written there is seen on
        // the next call.
        return mContext.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE)
                .getBoolean(WIFI_DOWNLOAD_ONLY, false);
    }
}
