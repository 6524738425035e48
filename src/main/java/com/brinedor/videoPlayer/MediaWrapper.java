package com.brinedor.videoPlayer;

import android.net.Uri;

import org.videolan.libvlc.Media;

import java.io.File;

/**
 * A browser entry: a folder to browse into, or a file to pick.
 */
public class MediaWrapper {

    public static final int TYPE_DIR = 3;
    public static final int TYPE_FILE = 4;

    private final Uri mUri;
    private final int mType;

    public MediaWrapper(Media media) {
        mUri = media.getUri();
        if ("file".equals(mUri.getScheme())) {
            mType = new File(mUri.getPath()).isDirectory() ? TYPE_DIR : TYPE_FILE;
        } else {
            // a network share lists folders with a trailing slash
            mType = mUri.getPath() != null && mUri.getPath().endsWith("/") ? TYPE_DIR : TYPE_FILE;
        }
    }

    public int getType() {
        return mType;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getTitle() {
        String name = mUri.getLastPathSegment();
        return name != null ? name : mUri.toString();
    }
}
