package com.brinedor.util;

import android.app.Activity;

public class ActivityManager {

    private static Activity sCurrentActivity;

    public static void setCurrentActivity(Activity activity) {
        sCurrentActivity = activity;
    }
}
