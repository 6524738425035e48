/*
 * Sets the theme from the stored preference before super.onCreate, since the theme must be in
 * place before views are inflated. "dark" and "black" pick their own styles, and any other value
 * picks the light one.
 */
package com.zallalor.timber.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brinedor.videoplayer.R;
import com.zallalor.timber.utils.PreferencesUtility;

/**
 * Applies the theme chosen in the preferences before the activity is created.
 */
public class BaseThemedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String theme = PreferencesUtility.getInstance(this).getTheme();
        if (theme.equals("dark")) {
            setTheme(R.style.AppThemeDark);
        } else if (theme.equals("black")) {
            setTheme(R.style.AppThemeNormalBlack);
        } else {
            setTheme(R.style.AppThemeLight);
        }
        super.onCreate(savedInstanceState);
    }
}
