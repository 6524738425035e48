// Stands in for Android's media provider (authority "media"), which Robolectric lacks: video, audio, playlist and playlist-member rows in an in-memory SQLite DB, filled by scanning external storage.
package com.brinedor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

    private static final int MEDIA_TYPE_AUDIO = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
    private static final int MEDIA_TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    private static final int VIDEO = 1;
    private static final int VIDEO_ID = 2;
    private static final int AUDIO = 3;
    private static final int AUDIO_ID = 4;
    private static final int PLAYLISTS = 5;
    private static final int PLAYLISTS_ID = 6;
    private static final int MEMBERS = 7;
    private static final int MEMBERS_ID = 8;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The leading segment matches any volume name, and every volume here shares the same
        // tables, whereas Android's media provider keeps the internal and external volumes apart.
        sMatcher.addURI("media", "*/video/media", VIDEO);
        sMatcher.addURI("media", "*/video/media/#", VIDEO_ID);
        sMatcher.addURI("media", "*/audio/media", AUDIO);
        sMatcher.addURI("media", "*/audio/media/#", AUDIO_ID);
        sMatcher.addURI("media", "*/audio/playlists", PLAYLISTS);
        sMatcher.addURI("media", "*/audio/playlists/#", PLAYLISTS_ID);
        sMatcher.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        sMatcher.addURI("media", "*/audio/playlists/#/members/#", MEMBERS_ID);
    }

    // extension -> mime type; only these files are media
    private static final Map<String, String> sMimeTypes = new HashMap<String, String>();

    static {
        sMimeTypes.put("mp4", "video/mp4");
        sMimeTypes.put("m4v", "video/mp4");
        sMimeTypes.put("3gp", "video/3gpp");
        sMimeTypes.put("mkv", "video/x-matroska");
        sMimeTypes.put("webm", "video/webm");
        sMimeTypes.put("avi", "video/avi");
        sMimeTypes.put("mov", "video/quicktime");
        sMimeTypes.put("flv", "video/x-flv");
        sMimeTypes.put("wmv", "video/x-ms-wmv");
        sMimeTypes.put("ts", "video/mp2ts");
        sMimeTypes.put("mp3", "audio/mpeg");
        sMimeTypes.put("m4a", "audio/mp4");
        sMimeTypes.put("aac", "audio/aac");
        sMimeTypes.put("ogg", "audio/ogg");
        sMimeTypes.put("wav", "audio/x-wav");
        sMimeTypes.put("flac", "audio/flac");
        sMimeTypes.put("wma", "audio/x-ms-wma");
        sMimeTypes.put("amr", "audio/amr");
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // With no file name the helper opens an in-memory database, so it starts empty with each
        // provider instance and is lost with it, unlike Android's provider, which keeps its
        // database on disk.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER,"
                        + " _data TEXT, title TEXT, _display_name TEXT, mime_type TEXT, _size INTEGER,"
                        + " date_added INTEGER, date_modified INTEGER, duration INTEGER, width INTEGER,"
                        + " height INTEGER, resolution TEXT, album TEXT, artist TEXT, album_id INTEGER,"
                        + " is_music INTEGER)");
                db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type=" + MEDIA_TYPE_VIDEO);
                db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type=" + MEDIA_TYPE_AUDIO);
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id AS playlist_id,"
                        + " m.audio_id AS audio_id, m.play_order AS play_order, a.album_id AS album_id,"
                        + " a.title AS title, a.artist AS artist, a.album AS album, a.duration AS duration,"
                        + " a._data AS _data FROM playlist_members m JOIN files a ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        scanDirectory(Environment.getExternalStorageDirectory());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Where where = new Where(uri, selection, selectionArgs);
        String view;
        switch (sMatcher.match(uri)) {
            case VIDEO:
            case VIDEO_ID:
                view = "video";
                break;
            case AUDIO:
            case AUDIO_ID:
                view = "audio";
                break;
            case PLAYLISTS:
            case PLAYLISTS_ID:
                view = "playlists";
                break;
            case MEMBERS:
            case MEMBERS_ID:
                view = "members";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = mHelper.getReadableDatabase().query(view, projection, where.selection, where.args,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, unlike Android's media provider, which returns a
        // MIME type for the URIs it recognises.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        long id;
        switch (sMatcher.match(uri)) {
            case VIDEO:
            case AUDIO:
                row.put("media_type", sMatcher.match(uri) == VIDEO ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_AUDIO);
                if (!row.containsKey("date_added")) {
                    row.put("date_added", now);
                }
                id = db.insert("files", null, row);
                break;
            case PLAYLISTS:
                row.put("date_added", now);
                row.put("date_modified", now);
                id = db.insert("playlists", null, row);
                break;
            case MEMBERS:
                row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = db.insert("playlist_members", null, row);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (id < 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Where where = new Where(uri, selection, selectionArgs);
        // Only the rows are removed here; Android's media provider also deletes the files behind
        // removed media rows.
        int count = mHelper.getWritableDatabase().delete(where.table, where.selection, where.args);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Where where = new Where(uri, selection, selectionArgs);
        int count = mHelper.getWritableDatabase().update(where.table, values, where.selection, where.args);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * "scan_file" (MediaStore.scanFile, MediaScannerConnection): adds, refreshes or removes the row
     * of the file at arg; the result holds its content URI (null when it is no media file).
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any method other than "scan_file" gives null in this stub, unlike Android's media
        // provider, which answers further call methods.
        if (!"scan_file".equals(method)) {
            return null;
        }
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, scanFile(new File(arg)));
        return result;
    }

    private void scanDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // hidden files and folders are left out, as Android's scanner does
            if (child.getName().startsWith(".")) {
                continue;
            }
            // Folders that hold a .nomedia file are still scanned here, unlike Android's media
            // scanner, which leaves their media out.
            if (child.isDirectory()) {
                scanDirectory(child);
            } else {
                scanFile(child);
            }
        }
    }

    private Uri scanFile(File file) {
        String path = file.getAbsolutePath();
        String mimeType = sMimeTypes.get(extension(file.getName()));
        if (mimeType == null) {
            return null;
        }
        boolean video = mimeType.startsWith("video/");
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (!file.isFile()) {
            db.delete("files", "_data=?", new String[]{path});
            return null;
        }

        ContentValues row = new ContentValues();
        row.put("media_type", video ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_AUDIO);
        row.put("_data", path);
        row.put("_display_name", file.getName());
        row.put("mime_type", mimeType);
        row.put("_size", file.length());
        row.put("date_modified", file.lastModified() / 1000);

        String name = file.getName();
        String title = name.substring(0, name.lastIndexOf('.'));
        String album = file.getParentFile().getName();
        String artist = MediaStore.UNKNOWN_STRING;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            row.put("duration", parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            if (video) {
                long width = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                long height = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                if (width > 0 && height > 0) {
                    row.put("width", width);
                    row.put("height", height);
                    row.put("resolution", width + "\u00D7" + height);
                }
            }
            title = orDefault(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), title);
            album = orDefault(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), album);
            artist = orDefault(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), artist);
        } catch (RuntimeException e) {
            // unreadable file: it keeps the row without metadata
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing held
            }
        }
        row.put("title", title);
        row.put("album", album);
        row.put("artist", artist);
        if (!video) {
            row.put("is_music", 1);
            row.put("album_id", albumId(db, album));
        }

        long id = -1;
        Cursor cursor = db.query("files", new String[]{"_id"}, "_data=?", new String[]{path}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        if (id >= 0) {
            db.update("files", row, "_id=?", new String[]{String.valueOf(id)});
        } else {
            row.put("date_added", System.currentTimeMillis() / 1000);
            id = db.insert("files", null, row);
        }
        Uri uri = ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    // the album's id among the audio rows, or a new one
    private static long albumId(SQLiteDatabase db, String album) {
        Cursor cursor = db.rawQuery("SELECT album_id FROM files WHERE media_type=? AND album=?"
                + " UNION ALL SELECT IFNULL(MAX(album_id), 0) + 1 FROM files",
                new String[]{String.valueOf(MEDIA_TYPE_AUDIO), album});
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    private static String orDefault(String value, String def) {
        return value == null || value.length() == 0 ? def : value;
    }

    private static long parseLong(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The table a URI writes to, with the caller's selection narrowed to the URI's rows.
     */
    private static class Where {
        String table;
        String selection;
        String[] args;

        Where(Uri uri, String callerSelection, String[] callerArgs) {
            String clause;
            String value;
            switch (sMatcher.match(uri)) {
                case VIDEO:
                    table = "files";
                    clause = "media_type=?";
                    value = String.valueOf(MEDIA_TYPE_VIDEO);
                    break;
                case AUDIO:
                    table = "files";
                    clause = "media_type=?";
                    value = String.valueOf(MEDIA_TYPE_AUDIO);
                    break;
                case VIDEO_ID:
                case AUDIO_ID:
                    table = "files";
                    clause = "_id=?";
                    value = uri.getLastPathSegment();
                    break;
                case PLAYLISTS:
                    table = "playlists";
                    clause = null;
                    value = null;
                    break;
                case PLAYLISTS_ID:
                    table = "playlists";
                    clause = "_id=?";
                    value = uri.getLastPathSegment();
                    break;
                case MEMBERS:
                    table = "playlist_members";
                    clause = "playlist_id=?";
                    value = uri.getPathSegments().get(3);
                    break;
                case MEMBERS_ID:
                    table = "playlist_members";
                    clause = "_id=?";
                    value = uri.getLastPathSegment();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            if (clause == null) {
                selection = callerSelection;
                args = callerArgs;
                return;
            }
            selection = callerSelection == null ? clause : clause + " AND (" + callerSelection + ")";
            int extra = callerArgs == null ? 0 : callerArgs.length;
            args = new String[1 + extra];
            args[0] = value;
            if (extra > 0) {
                System.arraycopy(callerArgs, 0, args, 1, extra);
            }
        }
    }
}
