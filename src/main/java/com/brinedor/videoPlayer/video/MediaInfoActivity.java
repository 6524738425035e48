package com.brinedor.videoPlayer.video;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.widget.TextView;

import com.brinedor.videoPlayer.util.VLCInstance;
import com.brinedor.videoplayer.R;

import org.videolan.libvlc.Media;

import java.io.File;

/**
 * Shows the name, size, duration and resolution of the file in the "path" extra.
 */
public class MediaInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_info);
        setTitle(R.string.menu_info);

        File file = new File(getIntent().getStringExtra("path"));
        Media media = new Media(VLCInstance.get(), Uri.fromFile(file));
        media.parse();

        String resolution = getString(R.string.player_info_unknown);
        for (int i = 0; i < media.getTrackCount(); i++) {
            Media.Track track = media.getTrack(i);
            if (track.type == Media.Track.Type.Video) {
                Media.VideoTrack videoTrack = (Media.VideoTrack) track;
                resolution = videoTrack.width + "×" + videoTrack.height;
                break;
            }
        }

        ((TextView) findViewById(R.id.media_info_name)).setText(
                getString(R.string.player_info_name, file.getName()));
        ((TextView) findViewById(R.id.media_info_size)).setText(
                getString(R.string.player_info_size, Formatter.formatFileSize(this, file.length())));
        ((TextView) findViewById(R.id.media_info_duration)).setText(
                getString(R.string.player_info_duration, formatDuration(media.getDuration())));
        ((TextView) findViewById(R.id.media_info_resolution)).setText(
                getString(R.string.player_info_resolution, resolution));
    }

    private String formatDuration(long duration) {
        long totalSec = duration / 1000;
        return String.format("%d:%02d:%02d", totalSec / 3600, (totalSec / 60) % 60, totalSec % 60);
    }
}
