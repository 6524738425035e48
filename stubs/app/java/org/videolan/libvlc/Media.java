// Stand-in for libvlc's Media (a native media engine, not runnable here): parse() reads duration and one video track from android.media.MediaMetadataRetriever for a file URI.
package org.videolan.libvlc;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Media {

    public static class Track {

        /**
         * libvlc's Track.Type also defines Text (2), which this stub leaves out.
         */
        public static class Type {
            public static final int Unknown = -1;
            public static final int Audio = 0;
            public static final int Video = 1;
        }

        public int type;
        public String codec;

        public Track(int type, String codec) {
            this.type = type;
            this.codec = codec;
        }
    }

    public static class VideoTrack extends Track {

        public int width;
        public int height;

        public VideoTrack(String codec, int width, int height) {
            super(Type.Video, codec);
            this.width = width;
            this.height = height;
        }
    }

    private final Uri mUri;
    private final List<Track> mTracks = new ArrayList<Track>();
    private long mDuration = 0;

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * Only file URIs are read here, and any other scheme returns false with no tracks and zero
     * duration. At most one video track and never an audio track is reported, whereas libvlc's
     * parse lists the audio streams as well.
     */
    public boolean parse() {
        mTracks.clear();
        mDuration = 0;
        if (mUri == null || !"file".equals(mUri.getScheme()) || mUri.getPath() == null) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mUri.getPath());
            long duration = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            int width = (int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = (int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            boolean hasVideo = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
            mDuration = duration;
            if (hasVideo || (width > 0 && height > 0)) {
                mTracks.add(new VideoTrack(codecFromMimeType(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)), width, height));
            }
            return true;
        } catch (RuntimeException e) {
            mTracks.clear();
            mDuration = 0;
            return false;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing held
            }
        }
    }

    public int getTrackCount() {
        return mTracks.size();
    }

    public Track getTrack(int index) {
        return mTracks.get(index);
    }

    public long getDuration() {
        return mDuration;
    }

    // frees the native media; parse() holds nothing once it returns
    public void release() {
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

    // "video/mp4" gives "mp4"
    private static String codecFromMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        int slash = mimeType.indexOf('/');
        return slash >= 0 ? mimeType.substring(slash + 1) : mimeType;
    }
}
