/*
 * Writes to Android's Log at error, warning, info or verbose level under the tag "videoList" as
 * "title:message", but only while isOpen is true.
 */
package com.zallalor.timber.fragments.Videos;

import android.util.Log;

public class jyLogUtil {
    /**
     * False, so every call currently writes nothing.
     */
    private static Boolean isOpen = false;

    public static void e(String title,String message) {
        if (isOpen){
            Log.e("videoList",title+":"+message);
        }
    }

    public static void w(String title,String message) {
        if (isOpen){
            Log.w("videoList",title+":"+message);
        }
    }


    public static void i(String title,String message) {
        if (isOpen){
            Log.i("videoList",title+":"+message);
        }
    }

    public static void v(String title,String message) {
        if (isOpen){
            Log.v("videoList",title+":"+message);
        }
    }
}
