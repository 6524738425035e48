package com.zallalor.timber.fragments;

import android.support.v4.app.Fragment;

/**
 * Shell: the file browser that FoldersListViewAdapter serves is a later issue; nothing shows this
 * fragment yet.
 */
public class FilesFoldersFragment extends Fragment {

    public void refreshListView() {
    }

    void play(FileModel fileModel) {
    }
}
