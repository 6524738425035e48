/*
 * Checks that VideoThumbnailLoader, when it is asked to display a video whose thumbnail file does
 * not yet exist, extracts a frame, delivers a bitmap to the listener and writes the thumbnail
 * file. Size, duration and a frame are registered on ShadowMediaMetadataRetriever under the
 * video's path, so the retriever answers without a real video file.
 */
package com.brinedor.videoPlayer.util;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoThumbnailLoaderTest {

    @Test
    public void firstLoadSavesTheThumbnailFile() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        String video = new File(app.getFilesDir(), "clip.mp4").getPath();
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_DURATION, "4000");
        // The frame is registered at 2000000 µs, which is 2 s, halfway into the 4000 ms duration.
        ShadowMediaMetadataRetriever.addFrame(video, 2000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        File thumb = new File(app.getCacheDir(), "clip.jpg");
        // A one-element array lets the anonymous listener hand its result out to the test method.
        final Bitmap[] shown = new Bitmap[1];

        VideoThumbnailLoader.getIns().display(thumb.getPath(), video, new ImageView(app), 120, 80,
                new VideoThumbnailLoader.ThumbnailListener() {
                    public void onThumbnailLoadCompleted(String videoUrl, ImageView iv, Bitmap result) {
                        shown[0] = result;
                    }
                });
        // The result reaches the listener through the main looper, so this polls at most 100 times
        // with 50 ms sleeps (about 5 s).
        for (int i = 0; i < 100 && shown[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(shown[0] != null);
        // A non-empty file proves the thumbnail was saved on this first load.
        assertTrue(thumb.length() > 0);
    }
}
