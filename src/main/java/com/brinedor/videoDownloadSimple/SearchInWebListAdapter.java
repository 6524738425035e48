/*
 * Lists fixed search-site entries and turns the current keyword into a destination URL when a row
 * is tapped. The owner pushes the keyword through setSearchKeyWord, which redraws the rows.
 * getView binds each row's title and address and attaches a WebsiteClickListener to it. On a
 * click, the listener logs analytics and reads the adapter's current keyword. It then passes to
 * the OnClickWebListener either that keyword, when it already looks like a domain or network URL,
 * or the entry's search URL. Nothing is delivered if no listener is set.
 */
package com.brinedor.videoDownloadSimple;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.brinedor.videoplayer.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.validator.routines.DomainValidator;

public class SearchInWebListAdapter extends BaseAdapter {
	/**
	 * Read both when rows are bound and when a row is tapped, so a click uses the keyword as it is
	 * at click time. An empty keyword makes rows show the plain site title.
	 */
	private String searchKeyWord = "";
	private List<SearchWebsite> searchWebsites = null;
	private Context context = null;
	private OnClickWebListener onClickWebListener = null;//点击某个item的回调接口
	public static interface OnClickWebListener{
		void onGotoUrl(SearchWebsite searchWebSite, String url);//点击某个item时的回调函数
	}
	
	public void setOnClickWebListener(OnClickWebListener onClickWebListener){
		this.onClickWebListener = onClickWebListener;
	}
	
	public void setSearchKeyWord(String keyword){
		this.searchKeyWord = keyword;
		// notifyDataSetChanged makes the list rebind every row, which is what switches titles
		// between the site title and the "search as" text.
		this.notifyDataSetChanged();
	}
	
	
	public SearchInWebListAdapter(Context context) {
		super();
		this.context = context;
		// The three entries share one site, URL and search hyphen and differ only in source type.
		// Nothing else adds to the list, so getCount returns 3.
		searchWebsites = new ArrayList<SearchWebsite>();
		
		searchWebsites.add(new SearchWebsite("Google", "http://www.google.com/", "#q=", "4shared"));
		
		searchWebsites.add(new SearchWebsite("Google", "http://www.google.com/", "#q=", "mp4"));

		searchWebsites.add(new SearchWebsite("Google", "http://www.google.com/", "#q=", "torrent"));
		
	}
	
	
	
	public Context getContext() {
		return context;
	}

	@Override
	public int getCount() {
		return searchWebsites.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null, which getView checks before binding.
		if(position >=0 && position < searchWebsites.size()){
			return searchWebsites.get(position);
		}else{
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder;
		// A new row is inflated and its views are cached in an ItemViewHolder kept in the view
		// tag. A recycled row reuses that holder and skips findViewById.
		if(convertView == null){
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.website_list_item, null);
			holder = new ItemViewHolder();
			holder.titleView = convertView.findViewById(R.id.website_textview_title);
			holder.webSiteAddressView = convertView.findViewById(R.id.website_textview_address);
			convertView.setTag(holder);
		}else{
			holder = (ItemViewHolder)convertView.getTag();
		}
		SearchWebsite item = (SearchWebsite)getItem(position);
		if(item != null){
			
			if(TextUtils.isEmpty(searchKeyWord)){
				holder.titleView.setText(item.getWebTitle());
			}else{
				holder.titleView.setText(item.getSearchTitle(searchKeyWord));
			}
			
			holder.webSiteAddressView.setText(item.getDesc());
			// A new listener is attached on every bind, so a recycled row points at the entry for
			// its current position.
			convertView.setOnClickListener(new WebsiteClickListener(item));
		}
		return convertView;
	}
	
	
	
	public static class SearchWebsite{
		public String title = "";//显示的title
		public String url = "";//网址
		public String searchHyphen = "";//搜索的连字串，如 "#q="
		public String sourceType = "";//分享的视频类型，如  “ mp4 + 搜索的关键字 ”
		public String searchTitle = "";//搜索标题，如果为空，则显示 “ search as 类型 ”
		public SearchWebsite(String title, String url, String searchHyphen, 
				String sourceType, String searchTitle) {
			super();
			this.title = title;
			this.url = url;
			this.searchHyphen = searchHyphen;
			this.sourceType = sourceType;
			this.searchTitle = searchTitle;
		}
		
		public SearchWebsite(String title, String url, String searchHyphen, 
				String sourceType) {
			this(title, url, searchHyphen, sourceType, "");
		}
		
		public String  getWebTitle(){
			return this.title;
		}
		
		/**
		 * The keyword argument does not affect the result. With no fixed searchTitle, the entry of
		 * type "mp4" shows "search as mp4".
		 */
		public String  getSearchTitle(String keyWord){
			if(this.searchTitle.isEmpty()){
				return "search as "+this.sourceType;
			}else{
				return this.searchTitle;
			}
		}
		
		public String getDesc(){
			return this.url;
		}
		
		/**
		 * Decoding turns '+' into a space, e.g. "a+b" becomes "a b". Text that is not valid
		 * percent-encoding, e.g. "100%", is returned as typed.
		 */
		private String decodeUrl(String url){
			try {
				return URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				e.printStackTrace();
			}
			return url;
		}
		
		public String getSearchUrl(String keyWord){
			if(TextUtils.isEmpty(keyWord)){
				return this.url;
			}else{
				// Example: base U, hyphen "#q=", keyword "a+b" and type "mp4" give U + "#q=a b
				// mp4". The decoded keyword and the type are joined by a space and are not
				// re-encoded. An empty or null keyword gives the bare site URL.
				return this.url + this.searchHyphen  + decodeUrl(keyWord) +  " "  +this.sourceType;
			}
		}
		
	}
	
	class ItemViewHolder{
		public TextView titleView = null;//标题
		public TextView webSiteAddressView = null;//网址
		public ImageView iconView = null;//一个图标
	}
	
	class WebsiteClickListener implements View.OnClickListener{
		/**
		 * Holds the entry for one bound row; getView creates a fresh listener on each bind.
		 */
		private SearchWebsite searchWebSite = null;
		public WebsiteClickListener(SearchWebsite searchWebsite) {
			this.searchWebSite = searchWebsite;
		}
		
		@Override
		public void onClick(View v) {
			
			
			// The tap is logged to both analytics libraries, with the entry's URL and source type
			// as attributes, before any navigation.
			Map<String,String> map = new HashMap<String,String>();
			map.put("网址", searchWebSite.url);
			map.put("类型", searchWebSite.sourceType);
	        FlurryAgent.logEvent("用户点击搜索选项" ,map);
	        
	        Answers.getInstance().logCustom(new CustomEvent("用户点击搜索选项")
	        .putCustomAttribute("网址", searchWebSite.url)
	        .putCustomAttribute("类型", searchWebSite.sourceType)
	        );
	        
			String aSearchKeyWord = SearchInWebListAdapter.this.searchKeyWord;//要搜索的关键字
			// A keyword that already looks like a domain or network URL goes to the callback as
			// typed, not wrapped in a search. For example, "example.com" is passed unchanged.
			if(DomainValidator.getInstance().isValid(aSearchKeyWord)//检查是否是一个有效的网址
					|| URLUtil.isNetworkUrl(aSearchKeyWord)//检查是否为有效的url
					){
				if(onClickWebListener != null){
					onClickWebListener.onGotoUrl(searchWebSite, aSearchKeyWord);
				}
			}else{//其他的就搜索
				String searchUrl = searchWebSite.getSearchUrl(aSearchKeyWord);//获取搜索格式化后的url
				if(onClickWebListener != null){
					onClickWebListener.onGotoUrl(searchWebSite, searchUrl);
				}
			}
			
		}
		
	}
	
	

}
