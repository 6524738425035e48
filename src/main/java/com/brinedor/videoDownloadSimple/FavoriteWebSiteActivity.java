/*
 * Shows the saved favorite websites in a swipeable list. Tapping a site opens WebActivity with its
 * URL in the "web_url" extra. Swiping reveals a delete item that removes the site. The activity
 * builds each swipe menu, while the inner adapter handles the menu clicks because deletion needs
 * the adapter's list. The adapter loads the sites once from GlobalData when it is built.
 */
package com.brinedor.videoDownloadSimple;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.brinedor.commonlibrary.swipemenulistview.SwipeMenu;
import com.brinedor.commonlibrary.swipemenulistview.SwipeMenuCreator;
import com.brinedor.commonlibrary.swipemenulistview.SwipeMenuItem;
import com.brinedor.commonlibrary.swipemenulistview.SwipeMenuListView;
import com.brinedor.commonlibrary.util.CommUtil;
import com.brinedor.util.GlobalData;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.utils.Helpers;

import java.util.List;

public class FavoriteWebSiteActivity extends AppCompatActivity implements SwipeMenuCreator{

    /// 成员变量
    private FavoriteListAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_favorite_web_site);

        // The title bar takes the theme engine's primary color for the current theme key.
        findViewById(R.id.title_bar).setBackgroundColor(Config.primaryColor(this, Helpers.getATEKey(this)));

        SwipeMenuListView listView = findViewById(R.id.favorite_listview);
        adapter = new FavoriteListAdapter(this);
        if (listView != null) {
            listView.setAdapter(adapter);
            // The activity creates the menus and the adapter receives their clicks, since only the
            // adapter holds the list to delete from.
            listView.setMenuCreator(this);
            listView.setOnMenuItemClickListener(adapter);
        }
    }

    /**
     * Takes a View so it fits a click-handler signature; it closes the screen.
     */
    public void onBack(View view){
        this.finish();
    }

    /**
     * Builds one red delete item per row. It is the only item, so the adapter ignores the menu
     * index.
     */
    @Override
    public void create(SwipeMenu menu) {

        // create "delete" item
        SwipeMenuItem deleteItem = new SwipeMenuItem(
                this);
        // set item background
        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                0x3F, 0x25)));
        // set item width
        deleteItem.setWidth(CommUtil.dip2px(this, 50));
        deleteItem.setIcon(R.drawable.item_btn_delete);
        // add to menu
        menu.addMenuItem(deleteItem);
    }

    class FavoriteListAdapter extends BaseAdapter
            implements SwipeMenuListView.OnMenuItemClickListener{
        //// 成员变量
        private Context context = null;
        /**
         * Loaded once in the constructor; after that it changes only through deletions in
         * onMenuItemClick.
         */
        private List<FavoriteWebSite> favoriteWebSites = null;

        public FavoriteListAdapter(Context context){
            this.context = context;
            favoriteWebSites = GlobalData.getFavoriteWebSites(context);
        }

        public Context getContext(){
            return context;
        }


        /**
         * Removes the swiped site through GlobalData and from this list, then redraws. An
         * out-of-range position makes getItem return null, and nothing happens.
         */
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            FavoriteWebSite favoriteWebSite = (FavoriteWebSite)getItem(position);
            if (favoriteWebSite != null){
                GlobalData.removeFavoriteWebSite(context, favoriteWebSite);
                favoriteWebSites.remove(favoriteWebSite);
                notifyDataSetChanged();
            }
            return false;
        }

        @Override
        public int getCount() {
            return favoriteWebSites != null? favoriteWebSites.size() : 0;
        }

        /**
         * Returns null instead of throwing when the list is missing or the position lies outside 0
         * to size-1.
         */
        @Override
        public Object getItem(int position) {
            return favoriteWebSites != null
                    && position >= 0
                    && position < favoriteWebSites.size()
                    ? favoriteWebSites.get(position) : null;
        }

        /**
         * Every row reports id 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses the holder kept in a recycled row's tag, or inflates the row and caches its
         * views. It then shows the title and URL and binds a listener to the site now in the row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder = null;
            if (convertView == null ){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.favorite_list_item, null);
                holder = new ItemViewHolder();
                holder.iconView = convertView.findViewById(R.id.favorite_icon);
                holder.titleView = convertView.findViewById(R.id.favorite_textview_title);
                holder.webSiteAddressView = convertView.findViewById(R.id.favorite_textview_address);

                convertView.setTag(holder);
            }else{
                holder = (ItemViewHolder)convertView.getTag();
            }

            FavoriteWebSite itemObj = (FavoriteWebSite)getItem(position);
            if (itemObj != null){
                holder.titleView.setText(itemObj.getTitle());
                holder.webSiteAddressView.setText(itemObj.getUrl());
                convertView.setOnClickListener(new WebsiteClickListener(itemObj));
            }
            return convertView;
        }

        /**
         * Opens WebActivity for the site's URL, starting it from the adapter's context, which is
         * this activity.
         */
        class WebsiteClickListener implements View.OnClickListener{
            private FavoriteWebSite favoriteWebSite = null;
            public WebsiteClickListener(FavoriteWebSite favoriteWebSite){
                this.favoriteWebSite = favoriteWebSite;
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FavoriteListAdapter.this.getContext(), WebActivity.class);
                String url = favoriteWebSite.getUrl();
                intent.putExtra("web_url", url);
                FavoriteListAdapter.this.getContext().startActivity(intent);
            }
        }

        class ItemViewHolder{
            public TextView titleView = null;
            public TextView webSiteAddressView = null;
            public ImageView iconView = null;
        }

    }
}
