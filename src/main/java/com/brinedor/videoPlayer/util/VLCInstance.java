package com.brinedor.videoPlayer.util;

import com.brinedor.videoDownloadSimple.MusicDownloadApp;

import org.videolan.libvlc.LibVLC;

public class VLCInstance {

    private static LibVLC sLibVLC = null;

    /** One LibVLC shared by the whole app, created on first use. */
    public static synchronized LibVLC get() {
        if (sLibVLC == null) {
            sLibVLC = new LibVLC(MusicDownloadApp.context);
        }
        return sLibVLC;
    }
}
