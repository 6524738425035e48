package com.zallalor.timber.fragments;

import android.support.v4.app.Fragment;

public class PlaylistFragment extends Fragment {
}
