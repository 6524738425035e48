package com.brinedor.videoPlayer.browser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts a FilePickerFragment on the folder in the intent's data; the picked file's Uri comes back
 * as the result's data.
 */
public class FilePickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString(BaseBrowserFragment.KEY_MRL, getIntent().getDataString());
            Fragment fragment = Fragment.instantiate(this, FilePickerFragment.class.getName(), args);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment).commit();
        }
    }
}
