/*
 * A screen with two tabs: a download list fragment at index 0 and a local list fragment at index
 * 1. The tab strip and the ViewPager are kept in step: a tab tap goes through onChange to move the
 * pager, and a swipe goes through onPageSelected to mark the tab. It opens on tab 1 when started
 * with the notification or home extra. It binds to the music player service in onCreate and
 * unbinds in onDestroy.
 */
package com.brinedor.videoDownloadSimple;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.afollestad.appthemeengine.Config;
import com.brinedor.commonlibrary.view.NavigationTabView;
import com.brinedor.music.DownloadMusicListFormat;
import com.brinedor.music.LocalMusicListFormat;
import com.brinedor.util.ActivityManager;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.ITimberService;
import com.zallalor.timber.MusicPlayer;
import com.zallalor.timber.utils.Helpers;

import java.util.ArrayList;
import java.util.List;

public class DownloadStateActivity extends FullActivity implements ViewPager.OnPageChangeListener,
        NavigationTabView.OnTabViewChangedListener, ServiceConnection{

    private DownloadMusicListFormat       downloadFragment;
    private LocalMusicListFormat      localFragment;
    /**
     * Index of the tab last chosen through onChange. It starts at 0, matching the pager's first
     * page.
     */
    private int                         mCurTabIndex        = 0;
    private List<Fragment>              mFragments          = new ArrayList<>();
    NavigationTabView tabView = null;
    TabAdapter tabAdapter = null;
    ViewPager fragmentViewPager = null;
    private ViewMusicAdapter viewPagerAdapter = null;


    private ITimberService mService = null;
    private MusicPlayer.ServiceToken mToken = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or the window throws because
        // content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.activity_download_state);

        // These fields must be set before ViewMusicAdapter is built, since its constructor reads
        // them. notifityUpdateLocalLists also reaches the local fragment through its field.
        downloadFragment = DownloadMusicListFormat.newInstance();
        localFragment = LocalMusicListFormat.newInstance();

        mFragments.add(downloadFragment);
        mFragments.add(localFragment);

        tabView = findViewById(R.id.search_tab_kind);
        tabAdapter = new TabAdapter();
        tabView.setAdapter(tabAdapter);
        tabView.setOnTabViewChangedListener(this);

        // The theme's primary color is applied to the title bar and the tab strip together.
        int color =  Config.primaryColor(this, Helpers.getATEKey(this));
        findViewById(R.id.custom_title_bar).setBackgroundColor(color);
        tabView.setBackgroundColor(color);

        fragmentViewPager = findViewById(R.id.fragment_view_pager);
        viewPagerAdapter = new ViewMusicAdapter(getSupportFragmentManager());
        fragmentViewPager.setAdapter(viewPagerAdapter);
        fragmentViewPager.addOnPageChangeListener(this);

        Intent intent = getIntent();
        String fromHomeFragment = intent.getStringExtra("from_homeFragment");
        String fromNotification = intent.getStringExtra("isNotification");
        // The notification extra needs only to end with "true", while the home extra must equal
        // "true". Either one opens tab 1.
        if(fromNotification!=null && fromNotification.endsWith("true")){
            onChange(1);
        }else if(fromHomeFragment!=null && fromHomeFragment.equals("true")){
            onChange(1);
        }

        // The returned token is what onDestroy needs to unbind, and this activity receives the
        // connection callbacks.
        mToken = MusicPlayer.bindToService(this, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When the running activity is reopened, only the notification extra switches it to tab 1;
        // the home extra is not checked here.
        super.onNewIntent(intent);
        String fromNotification = intent.getStringExtra("isNotification");
        if(fromNotification!=null && fromNotification.endsWith("true")){
            onChange(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityManager.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {

        // Unbinds before super.onDestroy and clears the token, so a second call does nothing.
        if (mToken != null) {
            MusicPlayer.unbindFromService(mToken);
            mToken = null;
        }


        super.onDestroy();
    }

    /**
     * Pager over the two fragment fields in fixed order, so a page index equals its tab index.
     */
    class ViewMusicAdapter extends FragmentPagerAdapter {


        private List<Fragment> fragments = new ArrayList<>();

        public ViewMusicAdapter(FragmentManager fm) {
            super(fm);

            fragments.add(downloadFragment);
            fragments.add(localFragment);
        }

        @Override
        public Fragment getItem(int position) {
            return  fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }


    class TabAdapter extends NavigationTabView.NavigationTabViewAdapter
    {
        /**
         * One badge count per tab; the array's length sets the tab count at two.
         */
        private int[] mTipCountArr = new int[] { 0, 0 };

        public void setTipCount(int position, int count)
        {
            // An out-of-range position is ignored. A valid one stores the count and redraws the
            // tabs.
            if (position >= 0 && position < mTipCountArr.length)
            {
                mTipCountArr[position] = count;
                notifyDataSetChange();
            }
        }

        @Override
        public int getCount()
        {
            return mTipCountArr.length;
        }

        @Override
        public Drawable getImageSelectorDrawable(int postion)
        {
            return null;
        }

        @Override
        public String getTabText(int position)
        {
            // Any position other than 0 or 1 gets an empty label.
            String title = "";
            switch (position)
            {

                case 0:
                    title = getResources().getString(R.string.download_state_tab_doing);
                    break;

                case 1:
                    title = getResources().getString(R.string.download_state_tab_complete);
                    break;


            }
            return title;
        }

        @Override
        public int getNormalTextColor()
        {
            return getResources().getColor(R.color.music_tab_text);
        }

        @Override
        public int getCheckedTextColor()
        {
            return getResources().getColor(R.color.music_tab_text_fouced);
        }

        @Override
        public Drawable getNormalBackground()
        {
            return getResources().getDrawable(R.drawable.tab_music_normal_bg);
        }

        @Override
        public Drawable getCheckedBackground()
        {
            return getResources().getDrawable(R.drawable.tab_music_focus_bg);
        }

        @Override
        public int getTextSize()
        {
            return 15;
        }

        @Override
        public int getTipCount(int postion)
        {
            return mTipCountArr[postion];
        }

        @Override
        public boolean isShowText()
        {
            return true;
        }
    }


    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // Mirrors a swipe onto the tab strip.
        tabView.setCurTabview(position);

    }

    @Override
    public void onChange(int tabIndex)
    {
        if (mCurTabIndex == tabIndex) {
            return; // 重复点的同一个
        }

        // mCurTabIndex starts at 0, so the onChange(1) in onCreate passes the repeat check and
        // moves the pager to page 1.
        mCurTabIndex = tabIndex;

        // The pager is moved, with animation, only when it shows another page, and that tab's
        // badge is reset to 0.
        if (fragmentViewPager.getCurrentItem() != tabIndex) {
            fragmentViewPager.setCurrentItem(tabIndex, true);
            tabAdapter.setTipCount(tabIndex, 0);

        }


    }

    /**
     * Redraws the local fragment's completed list when that adapter exists. Either null is
     * skipped.
     */
    public void notifityUpdateLocalLists(){
        if(localFragment!=null){
            if(localFragment.mCompleteAdapter!=null){
                localFragment.mCompleteAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onBack(View v)
    {
        finish();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Keeps the player interface from the binder. It is set back to null when the service
        // disconnects.
        mService = ITimberService.Stub.asInterface(service);
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }


}
