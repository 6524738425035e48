/*
 * A full-screen input screen that returns a URL to its caller through setResult. Typed text is
 * either taken as a web address or wrapped in a default search URL. Each change goes through
 * onTextChanged, which stores the text in a static field, relabels the action button via
 * __updateBtn and pushes the keyword to the SearchInWebListAdapter list. The action button, the
 * keyboard GO/SEARCH action and a tap on a list row all end with an OK result holding
 * WebActivity.EXTRA_WEB_URL, followed by finish. Search-type keywords are also posted to a server
 * endpoint, and an empty field turns the button into cancel.
 */
package com.brinedor.videoDownloadSimple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brinedor.util.ActivityManager;
import com.brinedor.util.NetUrlConstants;
import com.brinedor.videoplayer.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.validator.routines.DomainValidator;
import org.apache.http.Header;
import org.json.JSONArray;

public class SearchInputActivity extends FullActivity implements View.OnClickListener,
		TextWatcher, TextView.OnEditorActionListener, SearchInWebListAdapter.OnClickWebListener {
	private static final String TAG = "SearchInputActivity";
	public final static String EXTRA_KEY_WORD = "keyword";

	private TextView mOperateBtn = null;
	private EditText mInputEditView = null;
	private boolean mIsDoSearch = false;
	private ImageButton mClearInputBtn = null;
	private SearchInWebListAdapter searchInWebListAdapter = null;
	private ListView searchHistoryListView = null;
	/**
	 * Static, so the last typed text outlives this activity instance and is put back into the
	 * field by onCreate.
	 */
	private static String lastInputText = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_search_input);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		

		// The adapter and list are set up before the edit field gets its listener and before
		// setEditText runs, because onTextChanged uses both.
		searchInWebListAdapter = new SearchInWebListAdapter(this);
		searchInWebListAdapter.setOnClickWebListener(this);
		searchHistoryListView = this.findViewById(R.id.search_input_listview_history);
		searchHistoryListView.setAdapter(searchInWebListAdapter);
		
		
		
		mInputEditView = this.findViewById(R.id.search_input_edit);

		mInputEditView.addTextChangedListener(this);
		mInputEditView.setOnEditorActionListener(this);
		

		mOperateBtn = this.findViewById(R.id.search_input_btn);

		mOperateBtn.setOnClickListener(this);

		mClearInputBtn = this
				.findViewById(R.id.search_input_edit_clear);
		mClearInputBtn.setOnClickListener(this);
		// Starts hidden; __updateBtn shows it once the field has text.
		mClearInputBtn.setVisibility(View.INVISIBLE);

		// Restoring non-empty text fires onTextChanged, so the button label, the clear button and
		// the list visibility follow the restored text.
		setEditText(lastInputText);
		
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		ActivityManager.setCurrentActivity(this);
		
		// After a 500 ms delay, toggleSoftInput flips the keyboard: it shows it if hidden and
		// hides it if shown.
		Handler handler = new Handler();
		  handler.postDelayed(new Runnable() {
		      public void run() {
		          InputMethodManager mgr = (InputMethodManager) SearchInputActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);  
		          mgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  		          		     
		      }
		  }, 500);
		
		
	}

	private void __updateBtn() {

		String inputStr = mInputEditView.getText().toString();

		// With an empty field, the button reads cancel and mIsDoSearch is false, so onClick closes
		// the screen; the list and the clear button are hidden.
		if (inputStr.isEmpty()) {

			mOperateBtn.setText(this.getString(R.string.search_cancel));
			mIsDoSearch = false;
			mClearInputBtn.setVisibility(View.INVISIBLE);
			searchHistoryListView.setVisibility(View.INVISIBLE);
		} else {

			if (DomainValidator.getInstance().isValid(inputStr)//检查是否是一个有效的网址
					|| URLUtil.isNetworkUrl(inputStr)//检查是否为有效的url
					) {//是一个合法的地址，url 或者web site
				mOperateBtn.setText(this.getString(R.string.search_go));
			} else {
				mOperateBtn.setText(this.getString(R.string.search_do));
			}

			mIsDoSearch = true;
			mClearInputBtn.setVisibility(View.VISIBLE);
			searchHistoryListView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search_input_btn) {
			// mIsDoSearch reflects the last __updateBtn call. When true, a click searches with the
			// field's text; when false, it ends with RESULT_CANCELED.
			if (mIsDoSearch) {
				String keyWord = mInputEditView.getText().toString();
				__doSearch(keyWord);
			} else {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		} else if (v.getId() == R.id.search_input_edit_clear) {//清空输入
			setEditText("");
		}
	}
	
	/**
	 * Decodes the same way as the adapter: '+' becomes a space, and text that fails to decode is
	 * returned unchanged.
	 */
	private String decodeUrl(String url){
		try {
			return URLDecoder.decode(url, "utf-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	private void __doSearch(String keyWord) {
		//默认用google搜索dailymotion的内容
		final String defaultSearchUrl = "http://www.google.com/#q=";
		final String defaultSearchTail = " dailymotion";//默认在dailymotion中搜索

        // The event is logged with the default search labels on every call, even when the keyword
        // turns out to be a URL.
        Map<String,String> map = new HashMap<String,String>();
      	map.put("网址", defaultSearchUrl);
      	map.put("类型", "dailymotion(default)");
        FlurryAgent.logEvent("用户点击搜索选项" ,map);
        
        Answers.getInstance().logCustom(new CustomEvent("用户点击搜索选项")
        .putCustomAttribute("网址", defaultSearchUrl)
        .putCustomAttribute("类型", "dailymotion(default)")
           );
        
        
			Intent intent = new Intent();
			String url = keyWord;
			if (URLUtil.isNetworkUrl(keyWord)) {// 有效的链接，直接使用

			} else {
				if (DomainValidator.getInstance().isValid(keyWord)) {// 如果是有效的网址
					url = URLUtil.guessUrl(keyWord);// 这个方法是格式化url。
					if(!URLUtil.isNetworkUrl(url)){//如果解析后的url还不是有效的
						//采取搜索方式处理
						url = defaultSearchUrl + decodeUrl(keyWord)  + defaultSearchTail;
						postKeyWord(keyWord);
					}
				}else{
					url = defaultSearchUrl + decodeUrl(keyWord)  + defaultSearchTail;
					postKeyWord(keyWord);
				}
			
			}

			intent.putExtra(WebActivity.EXTRA_WEB_URL, url);

			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Both the static copy and the adapter keyword are updated on each change, so a reopened
		// screen and the list rows follow the field.
		lastInputText = s.toString();
		__updateBtn();
		searchInWebListAdapter.setSearchKeyWord(mInputEditView.getText().toString());
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	
	private void setEditText(String text){
		if(TextUtils.isEmpty(text)){
			mInputEditView.setText("");
		}else{
			mInputEditView.setText(text);
			// For non-empty text, the cursor moves to the end so typing continues after the
			// restored text.
			Selection.setSelection(mInputEditView.getText(), text.length());//将光标移至字符串尾
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only GO and SEARCH run a search, but true is returned for every action, so other IME
		// actions are consumed too.
		switch(actionId){
    	case EditorInfo.IME_ACTION_GO:
    	case EditorInfo.IME_ACTION_SEARCH:
    		String keyWord = mInputEditView.getText().toString();
    		__doSearch(keyWord);
    		break;
    	}
    	return true;
	}

	
	@Override
	public void onGotoUrl(SearchInWebListAdapter.SearchWebsite searchWebSite, String url) {
		
		Intent intent = new Intent();
		intent.putExtra(WebActivity.EXTRA_WEB_URL, url);
		this.setResult(Activity.RESULT_OK, intent);
		// finish() only schedules the close, so the code after it still runs and can read the
		// field.
		this.finish();
		
		String keyWord = mInputEditView.getText().toString();//关键字
		// Only a keyword that is neither a network URL nor a domain is posted, matching the search
		// branch of __doSearch.
		if(!URLUtil.isNetworkUrl(keyWord) 
				&& !DomainValidator.getInstance().isValid(keyWord)
				){
			postKeyWord(keyWord);
		}
	}
	
	
	private void postKeyWord(String keyWord) {
		// Fire-and-forget POST of the keyword under the parameter "keyword". Both handlers only
		// call the superclass, so the response and any failure are ignored.
		RequestParams param=new RequestParams();
		param.put("keyword", keyWord);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(NetUrlConstants.SEARCH_MUSIC_KEYWORK, param,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						super.onSuccess(statusCode, headers, response);
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);

					}

				})
				
		;
	}

}
