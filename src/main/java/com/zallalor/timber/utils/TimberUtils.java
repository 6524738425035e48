/*
 * Builds an album-art content Uri by appending the album id as its last path segment, and declares
 * the IdType values.
 */
package com.zallalor.timber.utils;

import android.content.ContentUris;
import android.net.Uri;

public class TimberUtils {

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    public enum IdType {
        NA, Artist, Album, Playlist
    }
}
