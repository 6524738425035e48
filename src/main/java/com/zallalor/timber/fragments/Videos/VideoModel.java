/*
 * Holds one video's path, names, duration, type, date, dimensions, codec and watch progress, built
 * either from values already read elsewhere or by parsing the file itself with LibVLC. The
 * path-only constructor takes the name from the last path segment, the MIME type from the
 * extension, and size and codec from the first video track, releasing the parsed Media at the end.
 * setopenedPosition turns a playback position into the whole-number percentage shown in the list
 * row.
 */
package com.zallalor.timber.fragments.Videos;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.brinedor.videoPlayer.util.VLCInstance;

import java.io.File;
import java.io.Serializable;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;

public class VideoModel implements Serializable {
    public String filePath;
    public String name, display_name;
    public long duration;
    public String durationText;
    public String type;
    public String date;
    public String width, height, resolution;
    public Bitmap bitmap = null;
    public long openedPosition = 0;
    public int progress = 0;
    public String codec = "";

    /**
     * Stores the given values as they are; bitmap, openedPosition, progress and codec keep their
     * defaults.
     */
    public VideoModel(String filePath, String name, String durationText, long duration, String type, String date, String width, String height, String resolution, String display_name) {
        this.filePath = filePath;
        this.name = name;
        this.durationText = durationText;
        this.duration = duration;
        this.type = type;
        this.date = date;
        this.width = width;
        this.height = height;
        this.resolution = resolution;
        this.display_name = display_name;
    }

    public VideoModel(String filePath) {
        this.filePath = filePath;
        String names[] = filePath.split("/");
        File file = new File(filePath);
        Uri uri = Uri.fromFile(file);
        LibVLC libVlc = VLCInstance.get();
        Media media = new Media(libVlc, uri);
        media.parse();
        // A path made only of slashes, such as "/", splits into zero elements, so the name falls
        // back to an empty string.
        this.name = names.length != 0 ? names[names.length - 1] : "";
        this.display_name = this.name;
        this.duration = media.getDuration();
        this.durationText = formatDuration(this.duration);
        this.type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(file.getAbsolutePath()));
        // Placeholder date; no modification time is read on this path.
        this.date = "--:--";
        int count = media.getTrackCount();
        // Only the first video track sets height, width, resolution and codec; with no video track
        // these stay null and codec stays "".
        for(int i = 0;i < count;i++){
            Media.Track track = media.getTrack(i);
            if(track.type == Media.Track.Type.Video){
                Media.VideoTrack videoTrack = (Media.VideoTrack) track;
                this.height = String.valueOf(videoTrack.height);
                this.width = String.valueOf(videoTrack.width);
                this.resolution = this.width + "×" + this.height;
                this.codec = track.codec;
                break;
            }
        }
        // The parsed Media is released once its duration and tracks have been read.
        media.release();
    }

    public void setopenedPosition(long openedPosition) {
        this.openedPosition = openedPosition;
        // A zero duration leaves progress unchanged instead of dividing by zero; for example 30000
        // ms watched of 120000 gives 3000000 / 120000 = 25.
        if (this.duration != 0) {
            this.progress = (int) ((this.openedPosition * 100) / this.duration);
        }
    }

    @Override
    public String toString() {
        return "filePath:" + filePath + "\n" +
                "name:" + name + "\n" +
                "duration:" + duration + "\n" +
                "durationText:" + durationText + "\n" +
                "type:" + type;
    }

    /**
     * Returns the text after the last dot, so "clip.mp4" gives "mp4"; a path with no dot comes
     * back whole.
     */
    public String getFileExtension(String path) {
        String names[] = path.split("\\.");
        return names[names.length - 1];
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, with hours not wrapped: 3725000 ms is
     * 3725 s, so seconds 5, minutes 62 % 60 = 2, hours 1, giving "1:02:05".
     */
    public String formatDuration(long duration) {
        long sec = (duration / 1000) % 60;
        long minute = (duration / (1000 * 60)) % 60;
        long hour = (duration / (1000 * 60)) / 60;
        return String.format("%d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", sec);
    }

    public void setCodec(String codec){
        this.codec = codec;
    }
}
