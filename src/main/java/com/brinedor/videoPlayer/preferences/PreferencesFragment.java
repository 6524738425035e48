package com.brinedor.videoPlayer.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.brinedor.util.GlobalData;
import com.brinedor.videoplayer.R;

/**
 * The settings screen shown by PreferencesActivity: the theme, kept in the default preferences
 * where PreferencesUtility reads it, and the Wi-Fi-only switch, kept by GlobalData.
 */
public class PreferencesFragment extends PreferenceFragment {

    private static final String KEY_WIFI_DOWNLOAD_ONLY = "is_wifi_download_only";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        TwoStatePreference wifiOnly = (TwoStatePreference) findPreference(KEY_WIFI_DOWNLOAD_ONLY);
        wifiOnly.setChecked(GlobalData.isWifiDownloadOnly(getActivity()));
        wifiOnly.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return GlobalData.setWifiDownloadOnly(getActivity(), (Boolean) newValue);
            }
        });
    }
}
