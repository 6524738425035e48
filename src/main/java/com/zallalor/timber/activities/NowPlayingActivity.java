package com.zallalor.timber.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shell: the now-playing screen comes with the music service (a later issue).
 */
public class NowPlayingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
