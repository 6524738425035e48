/*
 * Hosts the main screen: a toolbar and a container that holds HomeFragment at first, then
 * whichever fragment jumpToPage or the menu shows. Fragment screens replace the container and go
 * on the back stack, while search, security, info, collection, favorites and settings open other
 * activities. HistoryFragment reports through deleteBtnUpdate whether its clear-history item
 * should show, and the menu adds that item only while the history screen is current.
 */
package com.zallalor.timber.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.brinedor.CustomCodeBox.LockMainActivity;
import com.brinedor.util.GlobalData;
import com.brinedor.videoDownloadSimple.FavoriteWebSiteActivity;
import com.brinedor.videoDownloadSimple.GuideActivity;
import com.brinedor.videoDownloadSimple.SearchActivity;
import com.brinedor.videoDownloadSimple.WebActivity;
import com.brinedor.videoPlayer.vanila.PreferencesActivity;
import com.brinedor.videoPlayer.video.MediaInfoActivity;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.fragments.FilesFoldersFragment;
import com.zallalor.timber.fragments.HomeFragment;
import com.zallalor.timber.fragments.MainFragment;
import com.zallalor.timber.fragments.PlaylistFragment;
import com.zallalor.timber.fragments.Videos.CollectionVideoActivity;
import com.zallalor.timber.fragments.Videos.HistoryFragment;
import com.zallalor.timber.fragments.Videos.SearchVideoFragment;
import com.zallalor.timber.fragments.Videos.VideoModel;

public class MainActivity extends BaseThemedActivity implements HistoryFragment.deleteBtnListener {

    public enum JumpPageType {
        jpt_album,
        jpt_search,
        jpt_downloadedlist,
        jpt_songs,
        jpt_security
    }

    /**
     * Id of the one item added in code; it is checked before the resource ids in
     * onOptionsItemSelected.
     */
    private static final int MENU_CLEAR_HISTORY = 1;

    /**
     * Set by HistoryFragment through deleteBtnUpdate.
     */
    private boolean mShowClearHistory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Only on a fresh start; after recreation the fragment manager restores the container, and
        // adding again would stack a second HomeFragment. The guide is likewise not reopened on
        // recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new HomeFragment()).commit();
            if (GlobalData.isAppFirstUse(this)) {
                startActivity(new Intent(this, GuideActivity.class));
            }
        }
    }

    public void jumpToPage(JumpPageType type) {
        switch (type) {
            case jpt_songs:
                // Songs and album both use MainFragment and differ only in the index passed.
                showFragment(MainFragment.newInstance(0));
                break;
            case jpt_album:
                showFragment(MainFragment.newInstance(1));
                break;
            case jpt_downloadedlist:
                showFragment(new HistoryFragment());
                break;
            case jpt_search:
                Intent intent = new Intent(this, WebActivity.class);
                // Passes the isDirectToSearchEngine flag to WebActivity.
                intent.putExtra("isDirectToSearchEngine", true);
                startActivity(intent);
                break;
            case jpt_security:
                startActivity(new Intent(this, LockMainActivity.class));
                break;
        }
    }

    /**
     * Each screen is pushed on the back stack, so Back returns to the previous one; for example,
     * Home then History, and Back shows Home again.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null).commit();
    }

    public void jumpToInfo(VideoModel model) {
        Intent intent = new Intent(this, MediaInfoActivity.class);
        // MediaInfoActivity reads this "path" extra.
        intent.putExtra("path", model.filePath);
        startActivity(intent);
    }

    public void jumpToCollectionVideo(String key) {
        Intent intent = new Intent(this, CollectionVideoActivity.class);
        intent.putExtra("key", key);
        startActivity(intent);
    }

    @Override
    public void deleteBtnUpdate(Boolean show) {
        mShowClearHistory = show;
        // Rebuilds the menu so onCreateOptionsMenu checks the flag again.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The flag can stay true after leaving the history screen, so the item also requires that
        // screen to be the current fragment.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (mShowClearHistory && current instanceof HistoryFragment) {
            menu.add(0, MENU_CLEAR_HISTORY, 0, R.string.clear_history);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled before the switch because this id does not come from the menu resource.
        if (item.getItemId() == MENU_CLEAR_HISTORY) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (current instanceof HistoryFragment) {
                ((HistoryFragment) current).deleteAllRecord();
            }
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_search_videos:
                showFragment(new SearchVideoFragment());
                return true;
            case R.id.menu_music_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.menu_favorites:
                startActivity(new Intent(this, FavoriteWebSiteActivity.class));
                return true;
            case R.id.menu_playlists:
                showFragment(new PlaylistFragment());
                return true;
            case R.id.menu_folders:
                showFragment(new FilesFoldersFragment());
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, PreferencesActivity.class));
                return true;
        }
        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
