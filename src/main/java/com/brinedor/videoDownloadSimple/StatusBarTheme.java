/*
 * On Android 5.0 and later, colors the status bar with R.color.status_bar_theme and makes the
 * activity's root layout fit below it. Older versions are left unchanged.
 */
package com.brinedor.videoDownloadSimple;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.brinedor.videoplayer.R;

public class StatusBarTheme {
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void initSystemBar(Activity activity) {
        // add statusBar;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try{
                Window window = activity.getWindow();
                // The translucent-status flag must be cleared and system bar backgrounds enabled
                // for setStatusBarColor to take effect.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(activity.getResources().getColor(R.color.status_bar_theme));

                // Needs setContentView to have run first; with no child view yet, only the color
                // is applied. Any exception is printed and swallowed.
                ViewGroup contentView = activity.findViewById(Window.ID_ANDROID_CONTENT);
                View childView = contentView.getChildAt(0);
                if (childView != null) {
                    ViewCompat.setFitsSystemWindows(childView, true);

                }


            }catch (Exception e){
            	e.printStackTrace();
            }
        }


    }
}
