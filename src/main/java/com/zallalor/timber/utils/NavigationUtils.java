/*
 * Starts the playlist detail screen, passing the playlist type, id and name as intent extras under
 * the keys declared here.
 */
package com.zallalor.timber.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import com.zallalor.timber.activities.PlaylistDetailActivity;

import java.util.ArrayList;

public class NavigationUtils {

    /**
     * These public names are the only link between the intent built below and whatever reads it,
     * so a reader must use these constants.
     */
    public static final String EXTRA_PLAYLIST_TYPE = "playlist_type";
    public static final String EXTRA_PLAYLIST_ID = "playlist_id";
    public static final String EXTRA_PLAYLIST_NAME = "playlist_name";

    /**
     * Opens the playlist's detail screen; the album id, colour and shared-element views are not used.
     */
    public static void navigateToPlaylistDetail(Activity context, String action, long firstAlbumID, String playlistName,
                                                int foregroundcolor, long playlistID, ArrayList<Pair> transitionViews) {
        // Started from an Activity context, so no new-task flag is needed.
        Intent intent = new Intent(context, PlaylistDetailActivity.class);
        intent.putExtra(EXTRA_PLAYLIST_TYPE, action);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        intent.putExtra(EXTRA_PLAYLIST_NAME, playlistName);
        context.startActivity(intent);
    }
}
