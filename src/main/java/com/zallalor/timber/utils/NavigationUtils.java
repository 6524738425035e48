package com.zallalor.timber.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import com.zallalor.timber.activities.NowPlayingActivity;

import java.util.ArrayList;

public class NavigationUtils {

    public static final String EXTRA_PLAYLIST_TYPE = "playlist_type";
    public static final String EXTRA_PLAYLIST_ID = "playlist_id";
    public static final String EXTRA_PLAYLIST_NAME = "playlist_name";

    /**
     * There is no playlist detail screen yet, so the playlist opens in NowPlayingActivity; the
     * album id, colour and shared-element views are not used.
     */
    public static void navigateToPlaylistDetail(Activity context, String action, long firstAlbumID, String playlistName,
                                                int foregroundcolor, long playlistID, ArrayList<Pair> transitionViews) {
        Intent intent = new Intent(context, NowPlayingActivity.class);
        intent.putExtra(EXTRA_PLAYLIST_TYPE, action);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        intent.putExtra(EXTRA_PLAYLIST_NAME, playlistName);
        context.startActivity(intent);
    }
}
