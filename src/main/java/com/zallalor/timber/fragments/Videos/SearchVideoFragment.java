/*
 * Searches video titles as the user types. Each onStart loads all videos on a new background
 * thread and posts them to mHandler. The handler swaps them into mVideos and filters again with
 * the box's current text, and every text change also calls filter. filter matches against whatever
 * mVideos holds at that moment, so text typed before loading finishes matches nothing until the
 * list arrives.
 */
package com.zallalor.timber.fragments.Videos;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brinedor.videoplayer.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A text box whose text filters all videos by title; the matches are shown by SearchVideoAdapter,
 * which plays the tapped one.
 */
public class SearchVideoFragment extends Fragment {

    private EditText mInput;
    private SearchVideoAdapter mAdapter;
    private ArrayList<VideoModel> mVideos = new ArrayList<>();

    // the videos are read off the main thread; the filter runs again once they are in
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The whole list is replaced, never merged; obj is the list getAllVideo returned.
            mVideos = (ArrayList<VideoModel>) msg.obj;
            // Runs the filter again, so text typed while loading now gets its matches.
            filter(mInput.getText().toString());
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_video, container, false);
        mInput = rootView.findViewById(R.id.search_video_input);
        RecyclerView recyclerView = rootView.findViewById(R.id.search_video_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new SearchVideoAdapter(getActivity());
        recyclerView.setAdapter(mAdapter);
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Context context = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the message crosses threads; mVideos and the adapter are changed only in
                // handleMessage, on the thread that created mHandler.
                mHandler.obtainMessage(0, VideoUtils.getAllVideo(context)).sendToTarget();
            }
        }).start();
    }

    /** Titles holding the text, case ignored; no text, no rows. */
    private void filter(String text) {
        ArrayList<SearchModel> results = new ArrayList<>();
        // "  Cat " becomes "cat", which matches a title "Black Cat". Text of only spaces becomes
        // empty and clears the results.
        String query = text.trim().toLowerCase(Locale.getDefault());
        if (query.length() > 0) {
            for (VideoModel model : mVideos) {
                // Videos with no title never match.
                if (model.name != null && model.name.toLowerCase(Locale.getDefault()).contains(query)) {
                    results.add(new SearchModel(model.filePath, model.name, model.duration));
                }
            }
        }
        // Results are rebuilt on every call, so the adapter always gets a new list.
        mAdapter.updateSearchResults(results);
        mAdapter.notifyDataSetChanged();
    }
}
