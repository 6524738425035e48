package com.brinedor.videoDownloadSimple;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the full-screen screens. The app theme has no action bar, and each subclass requests
 * FEATURE_NO_TITLE and FLAG_FULLSCREEN itself before setContentView, so nothing is added here.
 */
public class FullActivity extends AppCompatActivity {
}
