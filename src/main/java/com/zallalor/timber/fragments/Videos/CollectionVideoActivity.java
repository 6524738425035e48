package com.zallalor.timber.fragments.Videos;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brinedor.videoPlayer.video.MediaInfoActivity;
import com.brinedor.videoplayer.R;

/**
 * Shows the videos of one folder; the intent extra "key" names the folder.
 */
public class CollectionVideoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_video);
        // Replaced on every create, so the folder shown is always the intent's.
        CollectionVideoFragment fragment = new CollectionVideoFragment();
        Bundle args = new Bundle();
        args.putString("key", getIntent().getStringExtra("key"));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.collection_video_container, fragment)
                .commit();
    }

    public void jumpToInfo(VideoModel model) {
        Intent intent = new Intent(this, MediaInfoActivity.class);
        intent.putExtra("path", model.filePath);
        startActivity(intent);
    }
}
