/*
 * Holds static state for the music service connection. bindToService starts and binds MusicService
 * and records each wrapped context with its ServiceBinder. The binder's callbacks set the shared
 * mService that playAll uses. unbindFromService removes the entry and clears mService once no
 * binding remains. The playlist helpers work directly on the MediaStore audio playlist tables and
 * do not need the service.
 */
package com.zallalor.timber;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

import com.zallalor.timber.utils.TimberUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Playlists in the MediaStore, and the entry points of the music service (MusicService).
 */
public class MusicPlayer {

    /**
     * Set when any binding connects, cleared on disconnect or when the last binding is removed;
     * while null, playAll does nothing.
     */
    private static ITimberService mService;
    /**
     * Each bind creates a new wrapper, so binding the same context twice makes two entries, and
     * only the returned token can remove its own entry.
     */
    private static final Map<ContextWrapper, ServiceBinder> mConnectionMap = new HashMap<>();

    /**
     * The id of the playlist with this name, created when missing; -1 on failure.
     */
    public static long createPlaylist(Context context, String name) {
        // A null or empty name returns -1 without touching the MediaStore.
        if (name == null || name.length() == 0) {
            return -1;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID},
                MediaStore.Audio.Playlists.NAME + " = ?", new String[]{name}, null);
        if (cursor != null) {
            try {
                // An existing playlist of that name is reused; if several share the name, the
                // first row the query returns wins.
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider could not create the row.
        if (uri == null) {
            return -1;
        }
        return ContentUris.parseId(uri);
    }

    /**
     * Appends the songs that are not in the playlist yet, after its last member.
     */
    public static void addToPlaylist(Context context, long[] ids, long playlistId) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Set<Long> members = new HashSet<>();
        // One past the highest play order present; for example, orders 0, 1 and 4 give 5, and an
        // empty playlist starts at 0.
        int nextPlayOrder = 0;
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    members.add(cursor.getLong(0));
                    nextPlayOrder = Math.max(nextPlayOrder, cursor.getInt(1) + 1);
                }
            } finally {
                cursor.close();
            }
        }
        for (long id : ids) {
            // add is false for songs already in the playlist and for repeats within ids; for
            // example, ids {7, 7} with 7 absent insert 7 once.
            if (!members.add(id)) {
                continue;
            }
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, nextPlayOrder++);
            resolver.insert(uri, values);
        }
    }

    /**
     * Plays the songs from list[position] on through the bound music service; with no service
     * bound, nothing plays.
     */
    public static void playAll(Context context, long[] list, int position, long sourceId,
                               TimberUtils.IdType sourceType, boolean forceShuffle) {
        // Until a binding has connected, the request is dropped.
        if (mService == null) {
            return;
        }
        mService.open(list, position);
    }

    /**
     * Starts the music service and binds the context to it; the callback hears the connection too.
     * null when the service cannot be bound.
     */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        ContextWrapper wrapper = new ContextWrapper(context);
        // Started as well as bound, so the service keeps running after its clients unbind.
        wrapper.startService(new Intent(wrapper, MusicService.class));
        ServiceBinder binder = new ServiceBinder(callback);
        // When binding fails the binder is not stored and the caller gets null, so there is no
        // token to unbind.
        if (wrapper.bindService(new Intent(wrapper, MusicService.class), binder, Context.BIND_AUTO_CREATE)) {
            mConnectionMap.put(wrapper, binder);
            return new ServiceToken(wrapper);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        // An unknown or already-used token finds no binder and returns, so a second unbind does
        // nothing.
        ServiceBinder binder = mConnectionMap.remove(token.mWrappedContext);
        if (binder == null) {
            return;
        }
        token.mWrappedContext.unbindService(binder);
        // mService is kept while any other context is still bound.
        if (mConnectionMap.isEmpty()) {
            mService = null;
        }
    }

    private static final class ServiceBinder implements ServiceConnection {

        private final ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in-process, so asInterface returns its local Stub directly.
            mService = ITimberService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            // Cleared after the callback runs, so the callback still sees the old service.
            mService = null;
        }
    }

    public static final class ServiceToken {

        /**
         * The exact wrapper used as the key in mConnectionMap.
         */
        public ContextWrapper mWrappedContext;

        public ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }
}
