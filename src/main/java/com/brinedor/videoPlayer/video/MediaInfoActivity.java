/*
 * Shows one video file's details. Most values come from a VideoModel built from the path, the size
 * comes from the file itself, and a missing resolution or codec shows the shared unknown text.
 */
package com.brinedor.videoPlayer.video;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.widget.TextView;

import com.brinedor.videoplayer.R;
import com.zallalor.timber.fragments.Videos.VideoModel;

import java.io.File;

/**
 * Shows the name, path, size, duration, resolution and codec of the video in the "path" extra.
 */
public class MediaInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_info);
        setTitle(R.string.menu_info);

        // Callers must put this extra (MainActivity.jumpToInfo does). The same string is used for
        // both VideoModel and File, and File.length() gives 0 when no file exists at that path.
        String path = getIntent().getStringExtra("path");
        VideoModel model = new VideoModel(path);
        // Shown for the resolution when it is null, and for the codec when it is null or empty.
        String unknown = getString(R.string.player_info_unknown);

        ((TextView) findViewById(R.id.media_info_name)).setText(
                getString(R.string.player_info_name, model.name));
        ((TextView) findViewById(R.id.media_info_path)).setText(
                getString(R.string.library_info_path, path));
        ((TextView) findViewById(R.id.media_info_size)).setText(
                getString(R.string.player_info_size, Formatter.formatFileSize(this, new File(path).length())));
        ((TextView) findViewById(R.id.media_info_duration)).setText(
                getString(R.string.player_info_duration, model.durationText));
        ((TextView) findViewById(R.id.media_info_resolution)).setText(
                getString(R.string.player_info_resolution, model.resolution != null ? model.resolution : unknown));
        ((TextView) findViewById(R.id.media_info_codec)).setText(
                getString(R.string.library_info_codec, model.codec != null && model.codec.length() > 0 ? model.codec : unknown));
    }
}
