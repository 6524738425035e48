package com.brinedor.videoPlayer.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The settings screen shown by PreferencesActivity. It holds no settings yet.
 */
public class PreferencesFragment extends PreferenceFragment {

    public PreferencesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
    }
}
