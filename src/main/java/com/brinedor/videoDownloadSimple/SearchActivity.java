package com.brinedor.videoDownloadSimple;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brinedor.commonlibrary.view.NavigationTabView;
import com.brinedor.util.ActivityManager;
import com.brinedor.videoDownloadSimple.fragment.BTListFragment;
import com.brinedor.videoDownloadSimple.fragment.BaseListFragment;
import com.brinedor.videoDownloadSimple.fragment.MusicListFragment;
import com.brinedor.videoplayer.R;

/**
 * Searches the media service by keyword: a search box and two pages, BT results (index 0) and MP3
 * results (index 1). Each search runs on both pages; each tab shows its result count, and the
 * title bar counts the downloads started here. Download notifications open this screen.
 */
public class SearchActivity extends FullActivity implements BaseListFragment.OnSearchOverListener,
        ViewPager.OnPageChangeListener, NavigationTabView.OnTabViewChangedListener,
        View.OnClickListener, TextView.OnEditorActionListener {

    private EditText mSearchEdit = null;
    private TextView mDownloadCountView = null;
    private NavigationTabView tabView = null;
    private TabAdapter tabAdapter = null;
    private ViewPager fragmentViewPager = null;
    private BaseListFragment[] mFragments = new BaseListFragment[2];
    private int mDownloadCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_search);

        mSearchEdit = findViewById(R.id.search_edit);
        mSearchEdit.setOnEditorActionListener(this);
        findViewById(R.id.search_btn).setOnClickListener(this);
        mDownloadCountView = findViewById(R.id.search_download_count);

        tabView = findViewById(R.id.search_tab_kind);
        tabAdapter = new TabAdapter();
        tabView.setAdapter(tabAdapter);
        tabView.setOnTabViewChangedListener(this);

        fragmentViewPager = findViewById(R.id.fragment_view_pager);
        fragmentViewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager()));
        fragmentViewPager.addOnPageChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityManager.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Drops the requests still running for the two pages.
        MusicSearchNetManager.sharedInstance().destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        for (BaseListFragment fragment : mFragments) {
            if (fragment != null && fragment.isPopupWindowShowing()) {
                fragment.dismissPopupWindow();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * An empty keyword is passed on too: the search manager reports it as a failure and the pages
     * show their empty view.
     */
    private void doSearch(String keyword) {
        keyword = keyword.trim();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);

        for (int i = 0; i < mFragments.length; i++) {
            tabAdapter.setTipCount(i, 0);
            mFragments[i].startSearchByKeyWord(keyword);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search_btn) {
            doSearch(mSearchEdit.getText().toString());
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            doSearch(mSearchEdit.getText().toString());
            return true;
        }
        return false;
    }

    @Override
    public void onSearchOver(final int index, final int dataCount) {
        // May arrive off the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabAdapter.setTipCount(index, dataCount);
            }
        });
    }

    @Override
    public void onDownloadClicked(MusicModel music) {
        // DownloadManager already told the user; the title bar counts what was added here.
        mDownloadCount++;
        mDownloadCountView.setText(getString(R.string.search_download_count, mDownloadCount));
        mDownloadCountView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGoSearch() {
        mSearchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        tabView.setCurTabview(position);
    }

    @Override
    public void onChange(int index) {
        if (fragmentViewPager.getCurrentItem() != index) {
            fragmentViewPager.setCurrentItem(index, true);
        }
    }

    /**
     * Page order is the fragments' own index: BT 0, MP3 1.
     */
    class SearchPagerAdapter extends FragmentPagerAdapter {

        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return BTListFragment.newInstance();
            }
            return MusicListFragment.newInstance();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the manager hands back the restored fragment instead of calling
            // getItem, so the page is recorded here.
            BaseListFragment fragment = (BaseListFragment) super.instantiateItem(container, position);
            mFragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }
    }

    class TabAdapter extends NavigationTabView.NavigationTabViewAdapter {
        private int[] mTipCountArr = new int[] { 0, 0 };

        public void setTipCount(int position, int count) {
            if (position >= 0 && position < mTipCountArr.length) {
                mTipCountArr[position] = count;
                notifyDataSetChange();
            }
        }

        @Override
        public int getCount() {
            return mTipCountArr.length;
        }

        @Override
        public Drawable getImageSelectorDrawable(int position) {
            return null;
        }

        @Override
        public String getTabText(int position) {
            return getResources().getString(position == 0 ? R.string.search_tab_bt : R.string.search_tab_mp3);
        }

        @Override
        public int getNormalTextColor() {
            return getResources().getColor(R.color.music_tab_text);
        }

        @Override
        public int getCheckedTextColor() {
            return getResources().getColor(R.color.music_tab_text_fouced);
        }

        @Override
        public Drawable getNormalBackground() {
            return getResources().getDrawable(R.drawable.tab_music_normal_bg);
        }

        @Override
        public Drawable getCheckedBackground() {
            return getResources().getDrawable(R.drawable.tab_music_focus_bg);
        }

        @Override
        public int getTextSize() {
            return 15;
        }

        @Override
        public int getTipCount(int position) {
            return mTipCountArr[position];
        }

        @Override
        public boolean isShowText() {
            return true;
        }
    }
}
