/*
 * Builds the list of on-device videos by querying MediaStore's external video table and turning
 * each row with a non-empty file path into a VideoModel. For each row it reads the path, MIME
 * type, duration, display name, modification time and size columns and formats the duration and
 * date as text. It then parses the file with LibVLC, which replaces MediaStore's width, height and
 * resolution when a video track is found. An exception stops the scan but keeps the models
 * gathered so far, and the cursor is closed either way.
 */
package com.zallalor.timber.fragments.Videos;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.brinedor.videoPlayer.util.VLCInstance;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;

public class VideoProvider {
    private Context context;

    public VideoProvider(Context context) {
        this.context = context;
    }

    /**
     * Returns an empty list when there is no context or the query yields a null cursor.
     */
    public ArrayList<VideoModel> getList() {
        ArrayList<VideoModel> list = new ArrayList<>();
        Cursor cursor = null;

        if (context != null) {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String filePath, type, display_name;
                        long duration;
                        long date_modified;

                        filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));

                        duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

                        // These values are read and not kept; getColumnIndexOrThrow throws
                        // IllegalArgumentException for a missing column, which ends the scan
                        // through the catch below.
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
                        display_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                        date_modified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));
                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

                        String resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                        String width = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                        String height = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));

                        // Rows without a path are skipped before any model is built or file
                        // parsed.
                        if (filePath == null || filePath.equals("")) continue;

                        // The display name fills both name and display_name.
                        VideoModel videoModel = new VideoModel(filePath, display_name, formatDuration(duration), duration, type, getDateToString(date_modified), width, height, resolution, display_name);
                        getWidthAndHeight(videoModel);
                        list.add(videoModel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
        return list;

    }

    /**
     * Parses the file at videoModel.filePath with LibVLC and copies the first video track's
     * height, width and "width×height" resolution into the model, keeping the codec unless the
     * track's codec is null; with no video track the model is left as it was.
     */
    public void getWidthAndHeight(VideoModel videoModel) {
        File file = new File(videoModel.filePath);
        Uri uri = Uri.fromFile(file);
        LibVLC libVlc = VLCInstance.get();
        Media media = new Media(libVlc, uri);
        media.parse();
        int count = media.getTrackCount();
        for(int i = 0;i < count;i++){
            Media.Track track = media.getTrack(i);
            if(track.type == Media.Track.Type.Video){
                Media.VideoTrack videoTrack = (Media.VideoTrack) track;
                videoModel.height = String.valueOf(videoTrack.height);
                videoModel.width = String.valueOf(videoTrack.width);
                videoModel.resolution = videoModel.width + "×" + videoModel.height;
                if(videoTrack.codec != null)
                    videoModel.codec = videoTrack.codec;
                break;
            }
        }
        media.release();
    }

    public String getDateToString(long time) {
        // MediaStore's date_modified is in seconds while Date takes milliseconds, hence the
        // multiplication by 1000; the result is formatted as yyyy/MM/dd in the default time zone.
        Date date = new Date(time * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        return format.format(date);
    }

    /**
     * Same arithmetic as VideoModel.formatDuration: for example 59000 ms gives 0 hours, 0 minutes
     * and 59 seconds, "0:00:59".
     */
    public String formatDuration(long duration) {
        long sec = (duration / 1000) % 60;
        long minute = (duration / (1000 * 60)) % 60;
        long hour = (duration / (1000 * 60)) / 60;
        return String.format("%d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", sec);
    }

}
