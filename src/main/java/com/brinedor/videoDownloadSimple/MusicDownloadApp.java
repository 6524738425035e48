package com.brinedor.videoDownloadSimple;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MusicDownloadApp extends Application {

    private static MusicDownloadApp instance;
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static MusicDownloadApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static Resources getAppResources() {
        return context.getResources();
    }
}
