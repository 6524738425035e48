package com.brinedor.videoPlayer;

import android.net.Uri;

import org.videolan.libvlc.Media;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * A browser entry: a folder to browse into, or a file typed by its extension.
 */
public class MediaWrapper {

    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_OTHER = 2;
    public static final int TYPE_DIR = 3;
    public static final int TYPE_SUBTITLE = 4;

    private static final HashSet<String> VIDEO_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "3gp", "avi", "flv", "m4v", "mkv", "mov", "mp4", "mpeg", "mpg", "ts", "webm", "wmv"));
    private static final HashSet<String> AUDIO_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "aac", "amr", "flac", "m4a", "mp3", "ogg", "wav", "wma"));
    // the player adds subtitles with MediaPlayer.addTimedTextSource, which takes SubRip only
    private static final HashSet<String> SUBTITLE_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "srt"));

    private final Uri mUri;
    private final int mType;

    public MediaWrapper(Media media) {
        mUri = media.getUri();
        if ("file".equals(mUri.getScheme()) ? new File(mUri.getPath()).isDirectory()
                // a network share lists folders with a trailing slash
                : mUri.getPath() != null && mUri.getPath().endsWith("/")) {
            mType = TYPE_DIR;
        } else {
            mType = typeOf(getTitle());
        }
    }

    private static int typeOf(String name) {
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        if (VIDEO_EXTENSIONS.contains(extension))
            return TYPE_VIDEO;
        if (AUDIO_EXTENSIONS.contains(extension))
            return TYPE_AUDIO;
        if (SUBTITLE_EXTENSIONS.contains(extension))
            return TYPE_SUBTITLE;
        return TYPE_OTHER;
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
