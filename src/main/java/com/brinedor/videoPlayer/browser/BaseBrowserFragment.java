package com.brinedor.videoPlayer.browser;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinedor.videoPlayer.MediaWrapper;
import com.brinedor.videoPlayer.util.VLCInstance;

import org.videolan.libvlc.Media;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists one location (argument KEY_MRL, the external storage root by default): folders first,
 * then files, by name. Only file locations can be listed.
 */
public class BaseBrowserFragment extends Fragment {

    public static final String KEY_MRL = "key_mrl";

    protected String mMrl;
    protected BaseBrowserAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mMrl = args != null ? args.getString(KEY_MRL) : null;
        if (mMrl == null)
            mMrl = Uri.fromFile(Environment.getExternalStorageDirectory()).toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = createAdapter();
        recyclerView.setAdapter(mAdapter);
        refresh();
        return recyclerView;
    }

    protected BaseBrowserAdapter createAdapter() {
        return new BaseBrowserAdapter(this);
    }

    protected void refresh() {
        mAdapter.clear();
        Uri uri = Uri.parse(mMrl);
        if (!"file".equals(uri.getScheme()))
            return;
        File[] files = new File(uri.getPath()).listFiles();
        if (files == null)
            return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory())
                    return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File file : files) {
            if (file.isHidden())
                continue;
            mAdapter.addItem(new Media(VLCInstance.get(), Uri.fromFile(file)), false, false);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the folder in a new fragment of the same kind in this one's place; with save, back
     * returns here.
     */
    public void browse(MediaWrapper media, int position, boolean save) {
        Bundle args = new Bundle();
        args.putString(KEY_MRL, media.getUri().toString());
        Fragment next = Fragment.instantiate(getActivity(), getClass().getName(), args);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(getId(), next);
        if (save)
            ft.addToBackStack(mMrl);
        ft.commit();
    }
}
