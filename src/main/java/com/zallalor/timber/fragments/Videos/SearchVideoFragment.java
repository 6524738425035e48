package com.zallalor.timber.fragments.Videos;

import android.support.v4.app.Fragment;

public class SearchVideoFragment extends Fragment {
}
