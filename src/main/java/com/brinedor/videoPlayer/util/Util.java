package com.brinedor.videoPlayer.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.brinedor.CustomCodeBox.VideoSaveModel;
import com.brinedor.videoDownloadSimple.MusicDownloadApp;
import com.zallalor.timber.fragments.Videos.VideoModel;

import java.io.File;

public class Util {

    private static String toPath(String uriOrPath) {
        if (uriOrPath.startsWith("file://")) {
            return Uri.parse(uriOrPath).getPath();
        }
        return uriOrPath;
    }

    /**
     * Deletes the file ("file://..." or a plain path) and its MediaStore video row. True when the
     * file was deleted, or when it was already gone and its row was removed.
     */
    public static boolean deleteFile(String uriOrPath) {
        String path = toPath(uriOrPath);
        File file = new File(path);
        boolean deleted = file.exists() && file.delete();
        ContentResolver resolver = MusicDownloadApp.context.getContentResolver();
        int rows = resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{path});
        return deleted || (!file.exists() && rows > 0);
    }

    /**
     * Renames the file to newPath and points its MediaStore row at the new path, title and display
     * name. False when a file of that name exists already or the rename fails.
     */
    public static boolean updateFile(String uriString, String newPath, String title, String displayName) {
        String oldPath = toPath(uriString);
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        if (newFile.exists() || !oldFile.renameTo(newFile)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, newPath);
        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
        MusicDownloadApp.context.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                values, MediaStore.Video.Media.DATA + "=?", new String[]{oldPath});
        return true;
    }

    /**
     * Adds a MediaStore video row for a file moved back to model.oldPath, from the details saved
     * when it was hidden. Returns the new row's Uri, or null.
     */
    public static Uri insertVideoModel(VideoSaveModel saveModel) {
        File file = new File(saveModel.oldPath);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, saveModel.oldPath);
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
        VideoModel model = saveModel.model;
        if (model != null) {
            values.put(MediaStore.Video.Media.TITLE, model.name);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, model.display_name);
            values.put(MediaStore.Video.Media.MIME_TYPE, model.type);
            values.put(MediaStore.Video.Media.DURATION, model.duration);
            values.put(MediaStore.Video.Media.WIDTH, model.width);
            values.put(MediaStore.Video.Media.HEIGHT, model.height);
            values.put(MediaStore.Video.Media.RESOLUTION, model.resolution);
        } else {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            values.put(MediaStore.Video.Media.TITLE, dot > 0 ? name.substring(0, dot) : name);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        }
        return MusicDownloadApp.context.getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
