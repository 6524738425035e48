/*
 * Hosts a two-page ViewPager of child fragments, a video list and a folder list, and passes two
 * outside requests to them. Sort items from the options menu go to every VideosFragment child.
 * setNeedReloadData marks both pages stale, and reloadPages asks each child that has a view to
 * reload. That happens at once when the fragment is resumed, or otherwise at the next onResume.
 * The page argument from newInstance picks the first page only on a fresh create.
 */
package com.zallalor.timber.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brinedor.videoplayer.R;
import com.zallalor.timber.fragments.Videos.CollectionFragment;
import com.zallalor.timber.fragments.Videos.VideosFragment;

/**
 * All videos: a pager with the video list (page 0) and the folder list (page 1). The "page"
 * argument picks the page shown first.
 */
public class MainFragment extends Fragment {

    private static final String ARG_PAGE = "page";
    private static final int PAGE_VIDEOS = 0;
    private static final int PAGE_FOLDERS = 1;

    private boolean mNeedReloadData = false;

    /**
     * page: 0 the video list, 1 the folders.
     */
    public static MainFragment newInstance(int page) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment is not handed options-item selections, and sorting never
        // reaches the pages.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        ViewPager viewPager = rootView.findViewById(R.id.main_view_pager);
        viewPager.setAdapter(new PagesAdapter(getChildFragmentManager()));
        // Runs only on a fresh create; after recreation the pager keeps the page the user was on.
        if (savedInstanceState == null && getArguments() != null) {
            // A missing argument falls back to the video list.
            viewPager.setCurrentItem(getArguments().getInt(ARG_PAGE, PAGE_VIDEOS));
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNeedReloadData) {
            reloadPages();
        }
    }

    /**
     * true makes both pages load their data again: now if this fragment is showing, else when it
     * resumes.
     */
    public void setNeedReloadData(boolean needReloadData) {
        mNeedReloadData = needReloadData;
        // While the fragment is not resumed the flag just stays set, and onResume does the reload.
        if (mNeedReloadData && isResumed()) {
            reloadPages();
        }
    }

    /**
     * The sort items of the video list's menu (menu_videos) sort that list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        VideosFragment.sortType type;
        switch (item.getItemId()) {
            case R.id.sort_by_name:
                type = VideosFragment.sortType.Name_desc;
                break;
            case R.id.sort_by_length:
                type = VideosFragment.sortType.Length;
                break;
            case R.id.sort_by_date:
                type = VideosFragment.sortType.Date;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Every VideosFragment child gets the sort, and the item counts as handled even if none
        // exists yet.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof VideosFragment) {
                ((VideosFragment) fragment).sortVideos(type);
            }
        }
        return true;
    }

    private void reloadPages() {
        // Cleared first, so each request causes one reload even if a resume follows.
        mNeedReloadData = false;
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            // Children without a view are skipped, since there is nothing of theirs to redraw.
            if (fragment.getView() == null) {
                continue;
            }
            if (fragment instanceof VideosFragment) {
                ((VideosFragment) fragment).reloadData();
            } else if (fragment instanceof CollectionFragment) {
                ((CollectionFragment) fragment).reloadData();
            }
        }
    }

    private class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page 1 is the folder list; every other position gives the video list.
            if (position == PAGE_FOLDERS) {
                return new CollectionFragment();
            }
            return new VideosFragment();
        }

        @Override
        public int getCount() {
            // Must match PAGE_VIDEOS and PAGE_FOLDERS, which are positions 0 and 1.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == PAGE_FOLDERS ? R.string.timber_page_folders : R.string.timber_page_videos);
        }
    }
}
