/*
 * Runs an in-app browser whose pages can be scanned for media and whose download links become
 * download entries. onCreate wires the views and WebView settings, then calls initWebContent. Its
 * WebViewClient, DownloadListener and WebChromeClient turn magnet links and file downloads into
 * MusicModel lists, which showPopup shows in a bottom popup; tapping a row hands the model to
 * DownloadManager. The check button starts a WebParseTask, and its parseSuccess or parseFailure
 * callback ends the wait mask and the pulse animation. onResume refreshes parse rules and a
 * whitelist from a server, times the native and full-screen ads, and the activity listens to
 * DownloadManager from onCreate to onDestroy to keep the download-count badge current.
 */
package com.brinedor.videoDownloadSimple;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.appthemeengine.Config;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.brinedor.ads.FotoNativeInfo;
import com.brinedor.ads.wallmode.FotoMode3Wall;
import com.brinedor.ads.wallview.FotoAbroadInterstitialAd;
import com.brinedor.comlib.TCommUtil;
import com.brinedor.commonlibrary.util.CommUtil;
import com.brinedor.commonlibrary.util.URLUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.brinedor.jsonparse.JSONUtils;
import com.brinedor.music.MusicParseRule;
import com.brinedor.util.ActivityManager;
import com.brinedor.util.CustomStyleDialog;
import com.brinedor.util.FileTraversalManager;
import com.brinedor.util.GlobalData;
import com.brinedor.util.MusicTimeUtils;
import com.brinedor.util.NetUrlConstants;
import com.brinedor.videoDownloadSimple.fragment.BaseListAdapter;
import com.brinedor.videoplayer.R;
import com.brinedor.webhtmlparse.WebParseListener;
import com.brinedor.webhtmlparse.WebParseManager;
import com.brinedor.webhtmlparse.WebParseTask;
import com.zallalor.timber.utils.Helpers;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.validator.routines.DomainValidator;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends FullActivity implements View.OnClickListener, MusicDownloadListener,
		TextWatcher, TextView.OnEditorActionListener, WebParseListener {
	private static final String TAG = "WebPlayerActivity";
	public static final String EXTRA_WEB_URL = "web_url";
	public static final String EXTRA_WEB_TITLE = "web_title";
	public static final String HOME_WEB_PAGE = "http://www.google.com";

	private WebView mWebView = null;
	private TextView downloadTipView = null;
	private ImageButton btnWebBack = null;
	private ImageButton btnWebNext = null;
	private View footbar = null;

	private PopupWindow toDownloadDataPopupView = null;
	private ToDownloadDataListAdapter toDownloadDataListAdapter = null;
	/**
	 * Substring matched against lowercased URLs. On pages containing it the check button is
	 * disabled, and a jump from such a page to a URL without it is posted as a src/dst pair.
	 */
	public static final String GOOGLE_HOST = ".google.";

	/**
	 * The one parse in flight. Starting a new check cancels it, and endWait cancels it and clears
	 * it.
	 */
	private WebParseTask webSourceParseTask = null;
	private ProgressBar progressBar = null;

	private EditText webAddressEditText = null;
	private ImageButton clearInputBtn = null;

	/**
	 * Gates the full-screen ad block and the search redirect in onResume. It is cleared once the
	 * ad activity is launched and set again when the downloads screen is opened.
	 */
	public boolean needShowAd = true;

	/**
	 * True until a native ad loads, and set again on failure or delay, so the next home-page
	 * resume asks again. Once it is false, preRequestTime limits new requests to one per 20 s.
	 */
	private boolean isReloadAd = true;
	private long preRequestTime = 0;

	private ViewGroup mAdContainer = null;
	private FotoMode3Wall nativeWall = null;

	/**
	 * Zero until the first resume with needShowAd set. After that it marks the start of the
	 * current 30 s full-screen ad interval.
	 */
	private long adClockStartTime = 0;

	/**
	 * Time of the last rules fetch. Zero makes the next non-debug resume fetch the rules.
	 */
	private long lastRequestRulestime = 0;
	/**
	 * Last non-empty URL seen by shouldOverrideUrlLoading. It is compared with the next one to
	 * detect a hop away from a GOOGLE_HOST page.
	 */
	private String lastRequestUrl = null;

	private View homePageView = null;
	private ImageButton btnStopLoad = null;
	private ImageButton btnLoad = null;
	private View webCheckAnimView = null;

	private View waitMask = null;
	private long lastPressBackTime = 0;

	private View naviViewContainer = null;
	private View naviView = null;

	private View guideImageView = null;
	private ImageButton btnWebCheck = null;

	private FotoAbroadInterstitialAd mFotoAbroadInterstitialAd = null;

	/**
	 * Read from the launching intent. The first resume that reaches the needShowAd block opens the
	 * search screen once and clears the flag.
	 */
	private Boolean isDirectToSearchEngine = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isDirectToSearchEngine = getIntent().getBooleanExtra("isDirectToSearchEngine", false);

		// Must come before setContentView, because requesting a window feature after content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_webview);

		findViewById(R.id.custom_title_bar).setBackgroundColor(Config.primaryColor(this, Helpers.getATEKey(this)));

		// Starts ApplicationService with an explicit action string, on every creation of this
		// activity.
		Intent serviceIntent = new Intent(this, ApplicationService.class);
		serviceIntent.setAction("ApplicationService");
		startService(serviceIntent);

		webCheckAnimView = findViewById(R.id.web_btn_check_url_anim);

		waitMask = findViewById(R.id.web_check_wait_mask);

		homePageView = findViewById(R.id.home_page_part);

		guideImageView = findViewById(R.id.home_guide_image);
		guideImageView.setOnClickListener(this);

		mAdContainer = findViewById(R.id.adViewContainer);

		clearInputBtn = findViewById(R.id.web_edit_clear);
		if (clearInputBtn != null) {
			clearInputBtn.setOnClickListener(this);
		}

		webAddressEditText = findViewById(R.id.web_address_edit);
		if (webAddressEditText != null) {
			webAddressEditText.addTextChangedListener(this);
			webAddressEditText.setOnClickListener(this);
			webAddressEditText.setOnEditorActionListener(this);
			webAddressEditText.setText("");
		}

		btnLoad = findViewById(R.id.web_btn_go);
		if (btnLoad != null) {
			btnLoad.setOnClickListener(this);
		}

		btnStopLoad = findViewById(R.id.web_btn_stop);
		if (btnStopLoad != null) {
			btnStopLoad.setOnClickListener(this);
		}

		mWebView = findViewById(R.id.web_view);
		downloadTipView = findViewById(R.id.search_tip_download_count);
		ImageButton btnNaviView = findViewById(R.id.btn_navi);
		if (btnNaviView != null) {
			btnNaviView.setOnClickListener(this);
		}

		ImageButton btnDownLoad = findViewById(R.id.search_btn_download);
		if (btnDownLoad != null) {
			btnDownLoad.setOnClickListener(this);
		}

		progressBar = findViewById(R.id.web_loading_bar);

		footbar = findViewById(R.id.web_footbar);

		btnWebBack = findViewById(R.id.web_btn_history_back);
		btnWebNext = findViewById(R.id.web_btn_history_next);

		btnWebCheck = findViewById(R.id.web_btn_check_url);

		if (btnWebCheck != null) {
			btnWebBack.setOnClickListener(this);
			btnWebNext.setOnClickListener(this);
			btnWebCheck.setOnClickListener(this);
		}

		ImageButton btnHome = findViewById(R.id.web_btn_home);
		if (btnHome != null) {
			btnHome.setOnClickListener(this);
		}

		ImageButton btnFavorite = findViewById(R.id.web_btn_favorite);
		if (btnFavorite != null) {
			btnFavorite.setOnClickListener(this);
		}

		// JavaScript, DOM storage and the caches are on so script-driven media pages work.
		// LOAD_CACHE_ELSE_NETWORK serves any cached copy, even a stale one, before going to the
		// network.
		WebSettings webSetting = mWebView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setDomStorageEnabled(true);
		webSetting.setAppCacheEnabled(true);
		webSetting.setDatabaseEnabled(true);
		webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setLoadWithOverviewMode(false);
		webSetting.setAllowFileAccess(true);
		// These setters exist only from API 16. They stop file-scheme pages from reading other
		// files or other origins.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSetting.setAllowFileAccessFromFileURLs(false);
			webSetting.setAllowUniversalAccessFromFileURLs(false);
		}
		webSetting.setBuiltInZoomControls(false);
		webSetting.setSupportZoom(true);

		// A URL from the intent is used only when its scheme is not file, content or javascript.
		// On recreation the URL saved in onSaveInstanceState replaces it.
		String webUrl = getUrlByIntent(getIntent(), null);

		if (null != savedInstanceState && savedInstanceState.containsKey(EXTRA_WEB_URL)) {
			webUrl = savedInstanceState.getString(EXTRA_WEB_URL, null);
		}

		// With a URL to show, the home page is hidden at once. With none, the home page stays up
		// over a blank WebView.
		if (webUrl != null)
			homePageView.setVisibility(View.INVISIBLE);

		// Starts the load, if any, and installs all WebView callbacks in the same UI-thread pass.
		initWebContent(webUrl);

		// Registered here and removed in onDestroy. In between, start, pause, finish and failure
		// events refresh the badge.
		DownloadManager.getInstance(getApplicationContext()).addDownloadManagerListener(this);

		updateDownloadingCountTip();
		// The popup is built once here, because showPopup and onBackPressed use it without a null
		// check.
		initToDownloadDataPopupView();

		naviViewContainer = findViewById(R.id.navi_view_container);
		naviViewContainer.setOnClickListener(this);

		naviView = findViewById(R.id.navi_view);
		initNaviView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the WebView timers and scripts paused in onPause.
		mWebView.onResume();
		ActivityManager.setCurrentActivity(this);

		// If either storage permission is missing, the rationale dialog is shown when the system
		// asks for one; otherwise the request goes out with code 1, which
		// onRequestPermissionsResult handles.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				popDialog();
			}else{
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.SYSTEM_ALERT_WINDOW},1);
			}

		}

		// Debug services refetch the rules on every resume. Otherwise the first resume fetches
		// them, and later ones fetch only when more than 30 minutes have passed: a resume 31
		// minutes after the last fetch refetches, one at 29 minutes does not.
		if (NetUrlConstants.isDebugService()) {
			requestMusicMatchRules();
		} else {
		    if (lastRequestRulestime == 0) {
		        requestMusicMatchRules();
		        lastRequestRulestime = System.currentTimeMillis();
		    } else {
		        long currenttime = System.currentTimeMillis();
		        if (currenttime - lastRequestRulestime > 30*60*1000) {
		            requestMusicMatchRules(); //每半小时更新一下规则
		            lastRequestRulestime = currenttime;
		        }
		    }
		}

		// Delayed by 500 ms so the keyboard and cursor are cleared after the window has settled.
		// With the cursor hidden, updateClearBtnState then hides the clear button on API 16 and
		// up.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				webAddressEditText.clearFocus();
				webAddressEditText.setCursorVisible(false);

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(webAddressEditText.getWindowToken(), 0);
				updateClearBtnState();
			}
		}, 500);

		// Native ads are requested only while the home page is visible. A request is made whenever
		// the last attempt failed or was delayed, and otherwise only when more than 20 s have
		// passed since the last successful load.
		if (homePageView.getVisibility() == View.VISIBLE) {
			if (isReloadAd) {
				showNativeAd();
			} else {
				long time = System.currentTimeMillis();
				if (time - preRequestTime > (20 * 1000)) {
					showNativeAd();
				}
			}
		}

		// On the first resume adClockStartTime only starts the clock. A later resume more than 30 s after
		// it loads the full-screen ad, and the ad activity starts 3 s later only if an ad is
		// ready. needShowAd then stays false until the downloads button sets it back.
		if (needShowAd) {
			if (adClockStartTime == 0) {
				adClockStartTime = System.currentTimeMillis();
			} else {
				long time = System.currentTimeMillis();

				if (time - adClockStartTime > (30 * 1000)) {
					adClockStartTime = time;

					// Posts the full-screen ad load so it runs after onResume returns.
					new Handler().post(new Runnable() {

						@Override
						public void run() {
							GlobalData.instance().loadFullActivityAd();

						}
					});

					// Checked 3 s later. With no ad ready, nothing starts and needShowAd stays
					// true, so a resume after the next 30 s tries again.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							FotoNativeInfo curFbAdInfo = GlobalData.instance().getFullFBAdInfo();
							if (curFbAdInfo != null) {
								Intent intent = new Intent(WebActivity.this, LaunchFullAdActivity.class);
								intent.putExtra("EXTRA_FULL_AD_FROM_SOURCE", "WebActivity");
								startActivity(intent);
								needShowAd = false;
							}

						}
					}, 3 * 1000);
				}
			}

			// Reached only while needShowAd is true. The search screen's answer comes back through
			// onActivityResult with request code 0.
			if (isDirectToSearchEngine) {
				Intent intent = new Intent(this, SearchInputActivity.class);
				intent.putExtra("keyword", webAddressEditText.getText().toString());
				startActivityForResult(intent, 0);
				isDirectToSearchEngine = false;
			}
		}
	}

	/**
	 * Replaces any previous native ad wall with a new one and loads it; a successful load goes
	 * through applyAdView into mAdContainer. Each outcome is logged to both analytics services and
	 * updates isReloadAd, which onResume reads to decide whether to ask again.
	 */
	private void showNativeAd() {

		// The old wall is destroyed before it is replaced, so only one wall is alive at a time.
		if (nativeWall != null) {
			nativeWall.destroyAdWall();
			nativeWall = null;
		}

		nativeWall = new FotoMode3Wall(this);

		if (nativeWall != null) {

			Map<String, String> articleParams = new HashMap<String, String>();
			articleParams.put("status", "开始请求");
			FlurryAgent.logEvent("主页广告", articleParams);
			Answers.getInstance().logCustom(new CustomEvent("主页广告").putCustomAttribute("名称", "开始请求"));

			String idJsonString = FotoMode3Wall.getAdJsonString("YOUR_FB_NATIVE_PLACEMENT_ID", "", "");

			nativeWall.loadAd(this, new FotoMode3Wall.FotoNativeBaseWallLisenter() {

				@Override
				public void adLoaded(FotoMode3Wall v) {

					if (v != null) {
						try {
							Log.e(TAG, "load success");
							Map<String, String> articleParams = new HashMap<String, String>();
							articleParams.put("status", "请求成功");
							FlurryAgent.logEvent("主页广告", articleParams);
							Answers.getInstance().logCustom(new CustomEvent("主页广告").putCustomAttribute("名称", "请求成功"));

							// Records the successful load, so onResume waits 20 s from
							// preRequestTime before requesting again.
							isReloadAd = false;
							preRequestTime = System.currentTimeMillis();

							v.setBackgroundColor(Color.GRAY);
							applyAdView(v);
						} catch (Throwable e) {

							Map<String, String> articleParams = new HashMap<String, String>();
							articleParams.put("status", "请求异常");
							FlurryAgent.logEvent("主页广告", articleParams);
							Answers.getInstance().logCustom(new CustomEvent("主页广告").putCustomAttribute("名称", "请求异常"));

							e.printStackTrace();
						}
					}
				}

				@Override
				public void adFailed() {

					Log.e(TAG, "ad load failed");

					Map<String, String> articleParams = new HashMap<String, String>();
					articleParams.put("status", "请求失败");
					FlurryAgent.logEvent("主页广告", articleParams);
					Answers.getInstance().logCustom(new CustomEvent("主页广告").putCustomAttribute("名称", "请求失败"));

					// Both failure and delay make the next resume that shows the home page request
					// a new ad.
					isReloadAd = true;
				}

				@Override
				public void adDelayLoad() {

					Map<String, String> articleParams = new HashMap<String, String>();
					articleParams.put("status", "延迟展示");
					FlurryAgent.logEvent("主页广告", articleParams);
					Answers.getInstance().logCustom(new CustomEvent("主页广告").putCustomAttribute("名称", "延迟展示"));

					isReloadAd = true;
				}
			}, idJsonString, false);

		}
	}

	/**
	 * Runs on the UI thread because the load callback may arrive on another thread. The container
	 * holds only this ad, and the impression is registered after the view is attached to it.
	 */
	public void applyAdView(final FotoMode3Wall adView) {
		if (adView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					adView.reloadView(WebActivity.this, 1);
					mAdContainer.removeAllViews();
					mAdContainer.addView(adView);
					adView.registerImpression(WebActivity.this, mAdContainer);

					Map<String, String> articleParams = new HashMap<String, String>();
					articleParams.put("status", "展示");
					FlurryAgent.logEvent("主页广告", articleParams);
					Answers.getInstance().logCustom(new CustomEvent("主页广告").putCustomAttribute("名称", "展示"));

				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the current page URL for onCreate. A null URL is saved as null, so the recreated
		// activity loads nothing and keeps its home page visible.
		outState.putString(EXTRA_WEB_URL, mWebView.getUrl());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Posts with no parameters to the rules endpoint. On a 200 JSON reply, the "data" array
	 * replaces WebParseManager's rule list and the "whitelist" array replaces GlobalData's
	 * whitelist. Missing or empty arrays leave the previous values in place, and failures fall
	 * through to the library defaults with no other effect.
	 */
	private void requestMusicMatchRules() {
		final ArrayList<MusicParseRule> rtnMusicList = new ArrayList<MusicParseRule>();

		// A 60 s connect timeout; the callbacks come back asynchronously, so onResume does not
		// wait for the rules.
		AsyncHttpClient client = new AsyncHttpClient();
		client.setConnectTimeout(60 * 1000);
		client.post(NetUrlConstants.PARSE_MUSIC_RULES_URL, null, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				super.onSuccess(statusCode, headers, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				if (statusCode == 200 && response != null) {
					JSONArray resArray = JSONUtils.getJSONArray(response, "data", null);
					if (resArray != null && resArray.length() > 0) {
						for (int i = 0; i < resArray.length(); i++) {
							JSONObject ruleDict = JSONUtils.getJsonArrayItem(resArray, i);
							MusicParseRule rule = MusicParseRule.initWithDict(ruleDict);

							rtnMusicList.add(rule);
						}
						WebParseManager.setRuleList(rtnMusicList);

					}

					JSONArray whiteurlArray = JSONUtils.getJSONArray(response, "whitelist", null);
					if (whiteurlArray != null && whiteurlArray.length() > 0) {
						ArrayList<String> whiteUrlList = new ArrayList<String>();

						// Entries that are not strings, or are empty, are skipped. The list is
						// stored only if at least one entry remains.
						for (int j = 0; j < whiteurlArray.length(); j++) {
							String url = null;
							try {
								url = whiteurlArray.getString(j);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (url != null && url.length() > 0) {
								whiteUrlList.add(url);
							}
						}
						if (whiteUrlList.size() > 0) {
							GlobalData.instance().setWhiteUrlList(whiteUrlList);
						}

					}

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

		});

	}

	/**
	 * A URL from a new intent goes through the address bar, so loadUrl applies the same search
	 * fallback as typed text. An intent with no usable URL changes nothing.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String webUrl = getUrlByIntent(intent, null);
		if (!TextUtils.isEmpty(webUrl)) {
			webAddressEditText.setText(webUrl);
			loadUrl();
		}
	}

	private String getUrlByIntent(Intent intent, String defaultUrl) {
		String webUrl = intent.getStringExtra(EXTRA_WEB_URL);
		if (!TextUtils.isEmpty(webUrl)) {
			if (!isLocalSchemeUrl(webUrl))
				defaultUrl = webUrl;
		} else {
			// 通过系统分享或其它应用打开
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri uri = intent.getData();
				if (uri != null) {
					webUrl = uri.toString();
					Log.i(TAG, "start by other app: web_url=" + webUrl);
				}
			} else if (Intent.ACTION_SEND.equals(action)) {
				webUrl = intent.getStringExtra("url");
				if (webUrl == null)
					webUrl = intent.getStringExtra(Intent.EXTRA_TEXT);

				Log.i(TAG, "share to app: web_url=" + webUrl);
			}
			if (webUrl != null && !isLocalSchemeUrl(webUrl))
				defaultUrl = webUrl;
		}
		return defaultUrl;
	}

	/**
	 * Trims first so leading spaces cannot hide the scheme, and compares the scheme ignoring case,
	 * so "JavaScript:alert(1)" counts as local. A string with no scheme, such as "example.com",
	 * has a null scheme and is not local.
	 */
	private static boolean isLocalSchemeUrl(String url) {
		String scheme = Uri.parse(url.trim()).getScheme();
		return scheme != null && (scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("content")
				|| scheme.equalsIgnoreCase("javascript"));
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch(requestCode){
            case 1:
                boolean requestRet = true;
                // Any single denied storage permission shows the toast; the overlay permission is
                // never granted through this request. An empty result array, as when the request
                // is interrupted, counts as granted.
                for(int i=0;i<grantResults.length;i++){
                    if(grantResults[i]!= PackageManager.PERMISSION_GRANTED && !Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permissions[i])){
                        requestRet = false;
                        break;
                    }
                }
                if (!requestRet) {
                    Toast.makeText(this, R.string.notfind_permission, Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    /**
     * Explains why storage access is needed. The ok button, set as the negative button, repeats
     * the request with code 1; cancel only closes the dialog, and outside touches do not dismiss
     * it.
     */
    private void popDialog(){

        CustomStyleDialog.Builder builder = new CustomStyleDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(R.string.permission_dialog);
        builder.setMessageGravity(Gravity.CENTER);
        builder.setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                ActivityCompat.requestPermissions(WebActivity.this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.SYSTEM_ALERT_WINDOW},1);
            }
        });

        builder.setPositiveButton(R.string.cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        CustomStyleDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

	@Override
	protected void onPause() {
		// The WebView is paused before the activity, so page timers and media stop with it.
		mWebView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed first. The listener is then removed so DownloadManager no
		// longer calls back into this finished activity, and any pending interstitial is released.
		mWebView.destroy();
		DownloadManager.getInstance(getApplicationContext()).removeDownloadManagerListener(this);

		if (mFotoAbroadInterstitialAd != null) {
			mFotoAbroadInterstitialAd.destoryInterstitialAd();
			mFotoAbroadInterstitialAd = null;
		}
		super.onDestroy();
	}

	/**
	 * Returns the manifest versionName, or an empty string when the package lookup fails.
	 */
	public static String getAppVersion(Context context) {
		PackageInfo pInfo = null;
		String version = "";

		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pInfo != null) {
			version = pInfo.versionName;
		}
		return version;

	}

	/**
	 * Shows the version and wires the panel entries. The wifi checkbox gets its listener before
	 * setChecked, so restoring the stored value also writes it back through setWifiDownloadOnly.
	 */
	private void initNaviView() {
		TextView curVersionView = findViewById(R.id.navi_current_version);

		curVersionView.setText(String.format(getString(R.string.format_version), getAppVersion(this)));

		View rateUs = findViewById(R.id.navi_rate_us);
		if (rateUs != null) {
			rateUs.setOnClickListener(this);
		}
		View favoriteView = findViewById(R.id.navi_favorite);
		if (favoriteView != null) {
			favoriteView.setOnClickListener(this);
		}

		CheckBox wifiSwitch = findViewById(R.id.navi_wifi_switch);
		if (wifiSwitch != null) {
			wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					GlobalData.setWifiDownloadOnly(WebActivity.this, isChecked);
				}
			});

			wifiSwitch.setChecked(GlobalData.isWifiDownloadOnly(this));
		}
	}

	private void showNaviView() {
		naviViewContainer.setVisibility(View.VISIBLE);

		// Slides the panel in from one panel-width to the left. naviView must already be laid out;
		// otherwise getWidth is 0 and the slide covers no distance.
		Animation animation = new TranslateAnimation(0 - naviView.getWidth(), 0, 0, 0);
		animation.setDuration(500);
		naviView.startAnimation(animation);
	}

	/**
	 * The container is hidden only when the slide-out ends, so the panel stays visible while it
	 * moves.
	 */
	private void hideNaviView() {
		Animation animation = new TranslateAnimation(0, 0 - naviView.getWidth(), 0, 0);
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				naviViewContainer.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		naviView.startAnimation(animation);
	}

	/**
	 * Used when leaving for another activity, where no slide is needed.
	 */
	private void hideNaviViewRightNow() {
		naviViewContainer.setVisibility(View.INVISIBLE);
	}

	/**
	 * Loads url if it is not empty, then installs the page client, the download listener and the
	 * chrome client. Both here and after goPrevious and goNext, the back and forward buttons are
	 * set from the WebView history.
	 */
	public void initWebContent(String url) {

		if (!TextUtils.isEmpty(url)) {
			mWebView.loadUrl(url);
		}

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Swaps the go button for stop, enables the check button except on GOOGLE_HOST
				// pages, and shows the URL in the address bar. onPageFinished swaps the buttons
				// back.
				super.onPageStarted(view, url, favicon);
				btnLoad.setVisibility(View.GONE);
				btnStopLoad.setVisibility(View.VISIBLE);

				if (!url.toLowerCase().contains(GOOGLE_HOST)) {
					btnWebCheck.setEnabled(true);
				} else {
					btnWebCheck.setEnabled(false);
				}

				webAddressEditText.setText(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				updateBackAndForwardBtnState();

				progressBar.setVisibility(View.GONE);

				btnLoad.setVisibility(View.VISIBLE);
				btnStopLoad.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v(TAG, "open link url-->" + url);
				boolean res = false;

				if (url == null || url.length() < 1) {
					res = true;
				} else {
					// When the previous link contained GOOGLE_HOST and this one does not, the pair
					// is posted as src and dst, unless the two are equal ignoring case. The reply
					// is not used.
					if (lastRequestUrl != null && lastRequestUrl.contains(GOOGLE_HOST)
							&& !url.toLowerCase().contains(GOOGLE_HOST)) {
						if (!url.toLowerCase().equalsIgnoreCase(lastRequestUrl)) {

							RequestParams params = new RequestParams();
							params.put("src", lastRequestUrl);
							params.put("dst", url);

							AsyncHttpClient client = new AsyncHttpClient();
							client.post(NetUrlConstants.UPLOAD_MUSIC_SEARCH_URL, params, new JsonHttpResponseHandler() {

								@Override
								public void onStart() {
									super.onStart();
								}

								@Override
								public void onSuccess(int statusCode, Header[] headers, String responseString) {
									super.onSuccess(statusCode, headers, responseString);
								}

								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
									super.onSuccess(statusCode, headers, response);
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, String responseString,
										Throwable throwable) {
									super.onFailure(statusCode, headers, responseString, throwable);
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, Throwable throwable,
										JSONArray errorResponse) {
									super.onFailure(statusCode, headers, throwable, errorResponse);
								}

							});

						}
					}
					// Updated for every non-empty URL, including ones that are held back below.
					lastRequestUrl = url;

					// A magnet link becomes a single bt entry titled after the current page, with
					// its mid set to the current time in milliseconds.
					if (url.toLowerCase().startsWith("magnet")) {
						// bt document link
						MusicModel musicModel = new MusicModel();

						// The page title is URL-decoded first and then HTML-unescaped, so a title
						// like "a%20&amp;b" ends up as "a &b". A title that does not decode is kept.
						String name = view.getTitle();
						try {
							name = URLDecoder.decode(name, "UTF-8");
							name = StringEscapeUtils.unescapeHtml(name);
						} catch (Exception e) {
							e.printStackTrace();
						}

						musicModel.setTitle(name);
						musicModel.setDownloadUrl(url);
						musicModel.setMusicMimeType("bt");
						musicModel.setMid("" + System.currentTimeMillis());
						// Whitelist entries are matched as substrings of the lowercased page URL,
						// and each matching entry sends its own upload with the same four values.
						String webUrl = view.getUrl();
						if (webUrl != null && webUrl.length() > 0) {
							if (url != null && url.length() > 0) {
								ArrayList<String> whiteUrlList = GlobalData.instance().getWhiteUrlList();
								if (whiteUrlList != null && whiteUrlList.size() > 0) {
									for (int i = 0; i < whiteUrlList.size(); i++) {
										String whiteUrl = whiteUrlList.get(i);
										if (webUrl.toLowerCase().contains(whiteUrl)) {

											new UploadMatchUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
													webUrl, musicModel.getDownloadUrl(), musicModel.getTitle(),
													musicModel.getMusicMimeType());

										}
									}
								}
							}
						}

						List<MusicModel> datas = new ArrayList<>();
						datas.add(musicModel);
						// The entry is offered in the popup, and the method returns true so the
						// WebView does not try to open the magnet link.
						showPopup(datas);

						res = true;
					} else {
						// Store links are held back, and anything else returns false and loads in
						// the WebView.
						res = url.toLowerCase().startsWith("market");
					}
				}
				return res;
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Resource errors are only logged; the buttons and progress bar are left to the
				// other callbacks.
				Log.v(TAG, "load progress-->" + error.toString());
			}
		});

		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Log.v(TAG, "open link url-->onDownloadStart-->" + url);
				// The file name is guessed from the URL-decoded address and Content-Disposition,
				// then HTML-unescaped. If decoding fails, it is guessed again from the raw URL,
				// this time with the MIME type as a hint.
				String name = null;
				try {
					String decodedUrl = URLDecoder.decode(url, "UTF-8");
					name = URLUtil.guessFileName(decodedUrl, contentDisposition, null);

					name = StringEscapeUtils.unescapeHtml(name);

				} catch (Exception e) {
					e.printStackTrace();
					name = URLUtil.guessFileName(url, contentDisposition, mimetype);
				}

				// Media files, as judged from the name, and torrents by MIME type become a
				// download entry. Anything else is only reported to analytics, with an extra toast
				// when the name ends in .apk.
				if (FileTraversalManager.isMediaType(name)
						|| mimetype.toLowerCase().equalsIgnoreCase("application/x-bittorrent")) {
					MusicModel musicModel = new MusicModel();
					musicModel.setDownloadUrl(url);

					if (mimetype.toLowerCase().equalsIgnoreCase("application/x-bittorrent")) {
						musicModel.setMusicMimeType("bt");
					} else {
						// The extension comes from the MIME type, not from the name, so video/mp4
						// gives mp4. An unknown type gives null, and the list row then shows only
						// the size.
						String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
						musicModel.setMusicExtension(extension);
						musicModel.setMusicMimeType(mimetype);

						musicModel.setNeedRedirect(false);
					}

					musicModel.setTitle(name);

					musicModel.setMid("" + System.currentTimeMillis());

					// The size is set only for a known positive length, so a length of -1 leaves
					// it unset.
					if (contentLength > 0) {

						musicModel.setSize(MusicTimeUtils.bytes2kb(contentLength));
					}

					// The whitelist check is the same as for magnet links, but the page URL is
					// read from mWebView.
					String webUrl = mWebView.getUrl();
					if (webUrl != null && webUrl.length() > 0) {
						if (url != null && url.length() > 0) {
							ArrayList<String> whiteUrlList = GlobalData.instance().getWhiteUrlList();
							if (whiteUrlList != null && whiteUrlList.size() > 0) {
								for (int i = 0; i < whiteUrlList.size(); i++) {
									String whiteUrl = whiteUrlList.get(i);
									if (webUrl.toLowerCase().contains(whiteUrl)) {

										new UploadMatchUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webUrl,
												musicModel.getDownloadUrl(), musicModel.getTitle(),
												musicModel.getMusicMimeType());

									}
								}
							}
						}
					}

					List<MusicModel> datas = new ArrayList<>();
					datas.add(musicModel);
					showPopup(datas);
				} else {
					if (name.toLowerCase().endsWith(".apk")) {
						Toast.makeText(WebActivity.this, R.string.tip_apk_not_download, Toast.LENGTH_LONG).show();
					}

					// A raw Map, because the long content length is stored next to strings.
					Map articleParams = new HashMap<String, String>();

					articleParams.put("url", url);
					articleParams.put("contentDisposition", contentDisposition);
					articleParams.put("mimetype", mimetype);
					articleParams.put("contentLength", contentLength);

					FlurryAgent.logEvent("网页下载解析失败", articleParams);
					Answers.getInstance().logCustom(
							new CustomEvent("网页下载解析失败").putCustomAttribute("url", url)
									.putCustomAttribute("contentDisposition", contentDisposition)
									.putCustomAttribute("mimetype", mimetype)
									.putCustomAttribute("contentLength", contentLength));

				}
			}
		});

		// The bar is hidden at 100 and shown again for any lower value, so a new load after a
		// finished one makes it visible again.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				Log.v(TAG, "load progress-->" + newProgress);

				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					if (View.GONE == progressBar.getVisibility()) {
						progressBar.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(newProgress);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				Log.v(TAG, "title -->" + title);
			}
		});

		updateBackAndForwardBtnState();

	}

	/**
	 * The buttons are refreshed right away, and onPageFinished refreshes them again once the page
	 * loads.
	 */
	private void goPrevious() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			updateBackAndForwardBtnState();
		}
	}

	private void goNext() {
		if (mWebView.canGoForward()) {
			mWebView.goForward();
			updateBackAndForwardBtnState();
		}
	}

	private void updateBackAndForwardBtnState() {
		btnWebBack.setEnabled(mWebView.canGoBack());
		btnWebNext.setEnabled(mWebView.canGoForward());
	}

	/**
	 * On API 16 and up the clear button also hides when the cursor is hidden; this is how loadUrl
	 * and the delayed task in onResume hide it after a load. Older versions look only at whether
	 * the text is empty.
	 */
	private void updateClearBtnState() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (TextUtils.isEmpty(webAddressEditText.getText().toString())
					|| !webAddressEditText.isCursorVisible()) {
				clearInputBtn.setVisibility(View.GONE);
			} else {
				clearInputBtn.setVisibility(View.VISIBLE);
			}
		} else {
			if (TextUtils.isEmpty(webAddressEditText.getText().toString())) {
				clearInputBtn.setVisibility(View.GONE);
			} else {
				clearInputBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Back closes one layer at a time, in this order: side panel, wait mask (which also cancels
	 * the parse), download popup, page history, then the home page. Only from the home page does
	 * it leave the activity. Going back to the home page clears the address text but leaves the
	 * last page loaded behind it.
	 */
	@Override
	public void onBackPressed() {
		if (naviViewContainer.getVisibility() == View.VISIBLE) {
			hideNaviView();
		} else if (waitMask.getVisibility() == View.VISIBLE) {
			endWait();
			stopCheckAnim();
		} else if (toDownloadDataPopupView.isShowing()) {
			toDownloadDataPopupView.dismiss();
		} else {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				if (homePageView.getVisibility() != View.VISIBLE) {
					homePageView.setVisibility(View.VISIBLE);
					webAddressEditText.setText("");
				} else {
					super.onBackPressed();
				}
			}
		}
	}

	public void onBack(View v) {
		finish();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.web_edit_clear:
				webAddressEditText.setText("");
				webAddressEditText.setSelection(0);
				break;
			// The address bar does not take typing here; it opens the search screen with the
			// current text, and the answer returns through onActivityResult with code 0.
			case R.id.input_layout:
			case R.id.web_address_edit:

				Intent kwIntent = new Intent(this, SearchInputActivity.class);
				kwIntent.putExtra("keyword", webAddressEditText.getText().toString());
				startActivityForResult(kwIntent, 0);

				break;
			case R.id.web_btn_go:
				loadUrl();
				updateClearBtnState();

				break;
			case R.id.web_btn_stop:
				mWebView.stopLoading();
				break;
			// Home loads HOME_WEB_PAGE through the address bar, which hides the home page view
			// instead of showing it.
			case R.id.web_btn_home:
				webAddressEditText.setText(HOME_WEB_PAGE);
				loadUrl();
				break;
			case R.id.btn_navi:
				finish();
				break;
			// Re-arms the full-screen ad, so a resume after the downloads screen may show one once
			// 30 s have passed.
			case R.id.search_btn_download:

				Intent downloadIntent = new Intent(this, DownloadStateActivity.class);
				startActivity(downloadIntent);
				needShowAd = true;

				break;
			case R.id.web_btn_history_back:
				goPrevious();
				break;
			case R.id.web_btn_history_next:
				goNext();
				break;
			case R.id.web_btn_check_url: {
				String curWebUrl = mWebView.getUrl();
				if (curWebUrl != null && curWebUrl.length() != 0) {
					// Pages whose URL contains "youtube" only get a warning toast and are not
					// parsed.
					if (curWebUrl.toLowerCase().contains("youtube")) {
						Toast.makeText(this, R.string.download_youtube_url_warning, Toast.LENGTH_SHORT).show();
						return;
					}

					// A second tap cancels the parse already running, so at most one task reports
					// back.
					if (webSourceParseTask != null) {
						webSourceParseTask.cancel(true);
						webSourceParseTask = null;
					}

					// Parses the current page on the thread pool. The mask and pulse stay up until
					// parseSuccess, parseFailure, back or onStopWait ends them.
					webSourceParseTask = new WebParseTask(mWebView.getUrl(), this);
					webSourceParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					startCheckAnim();
					showWait();

					Map<String, String> articleParams = new HashMap<String, String>();
					articleParams.put("解析", "解析开始");
					FlurryAgent.logEvent("WEB页->网页解析", articleParams);
					Answers.getInstance().logCustom(new CustomEvent("WEB页->网页解析").putCustomAttribute("名称", "解析开始"));

				}
			}
				break;

			case R.id.web_btn_favorite:
				// While a page loads, the stop button is visible and saving is refused, because
				// the title and URL may still change.
				if (btnStopLoad.getVisibility() == View.VISIBLE) {
					Toast.makeText(this, R.string.tip_not_favorite_when_loading, Toast.LENGTH_SHORT).show();
				} else {
					String title = mWebView.getTitle();
					String url = mWebView.getUrl();
					// A URL already saved gets a toast instead of a second entry; otherwise the
					// outcome of saveFavoriteWeb picks the toast.
					if (GlobalData.isFavoriteWeb(this, url)) {
						Toast.makeText(this, R.string.tip_already_favorite, Toast.LENGTH_SHORT).show();
					} else {
						if (GlobalData.saveFavoriteWeb(this, new FavoriteWebSite(title, url))) {
							Toast.makeText(this, R.string.tip_add_favorite_success, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(this, R.string.tip_add_favorite_failed, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			case R.id.btn_ad_app_converter:
				startAdApp(0);
				break;
			case R.id.btn_ad_app_video:
				startAdApp(1);
				break;
			case R.id.navi_view_container:
				hideNaviView();
				break;
			case R.id.home_guide_image:
				guideImageView.setVisibility(View.GONE);
				break;
			case R.id.navi_favorite:
				startActivity(new Intent(this, FavoriteWebSiteActivity.class));
				hideNaviViewRightNow();
				break;
			case R.id.navi_rate_us: {
				// Opens this app's own listing through the market scheme, then hides the panel
				// without animation.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				hideNaviViewRightNow();
			}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the search screen. A RESULT_OK reply must carry web_url, which is
		// loaded through the address bar.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			String url = data.getStringExtra("web_url");

			webAddressEditText.setText(url);
			loadUrl();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Index 0 selects the first package and link, and any other index selects the second. An
	 * installed app is launched; otherwise its link opens in a viewer, and a failure to open it is
	 * only printed.
	 */
	private void startAdApp(int index) {
		String packageName = null;
		String linkUrl = null;

		if (index == 0) {
			packageName = "mp3.converter.video.tubemate.youtube.soundcloud.music.download";
			linkUrl = "https://ad.apps.fm/abqQxL4Odo6Y4Nqbbct2uq5px440Px0vtrw1ww5B54xOo5hN7oifMFJV1CrIlUKXdU5Uz9hIOeq0_etVct5pT5DSlasxBdIu1TK-H1TZopdA7mjnA7V6THnCSaf52pzr";
		} else {
			packageName = "video.snapchat.msqrd.face.swap.vivavideo";
			linkUrl = "https://ad.apps.fm/nQBBxWRXjTZbYhSNu7GPdK5px440Px0vtrw1ww5B54z3Z92p6AKZhkL6rWI2aD_pQ9ZmRuKPSTuPTkn2DqhXJv7HawEfgeVsPR3VrAl4ROkQeJw1srgl61yWx7-5qbDo";
		}

		if (TCommUtil.isInstalled(this, packageName)) {
			PackageManager pm = getPackageManager();
			Intent it = pm.getLaunchIntentForPackage(packageName);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(it);
		} else {
			try {
				Uri uri = Uri.parse(linkUrl);
				Intent itView = new Intent(Intent.ACTION_VIEW, uri);
				itView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(itView);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	private void startCheckAnim() {

		// Pulses the view from 100% to 120% around its centre at 500 ms per cycle. It restarts up
		// to 1000 times, about 500 s, unless stopCheckAnim clears it.
		ScaleAnimation animation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		animation.setDuration(500);
		animation.setRepeatCount(1000);
		animation.setRepeatMode(Animation.RESTART);

		webCheckAnimView.startAnimation(animation);
	}

	private void stopCheckAnim() {
		webCheckAnimView.clearAnimation();
	}

	/**
	 * Turns the address text into a URL. Text that is already an http or https URL is used as is.
	 * A valid domain name is completed by guessUrl. Anything else becomes a search with " mp4"
	 * appended, so "cat videos" searches "cat videos mp4" and "example.com/path", not being a bare
	 * domain, is searched as well.
	 */
	private void loadUrl() {
		homePageView.setVisibility(View.INVISIBLE);

		// The guide image is shown on the first load only, and the flag is stored at once so it
		// does not appear again.
		if (GlobalData.isHomeGuideShow(this)) {
			guideImageView.setVisibility(View.VISIBLE);
			GlobalData.setHomeGuideShown(this);

		}

		String url = webAddressEditText.getText().toString();

		if (!android.webkit.URLUtil.isNetworkUrl(url)) {

			if (DomainValidator.getInstance().isValid(url)) {
				url = android.webkit.URLUtil.guessUrl(url);
				if (!android.webkit.URLUtil.isNetworkUrl(url)) {
					// Reached when guessUrl still gives something that is not an http or https
					// URL.
					url = "http://www.google.com/#q=" + url + " mp4";
				}
			} else {
				url = "http://www.google.com/#q=" + url + " mp4";
			}
		}

		mWebView.loadUrl(url);
		// Hiding the cursor also hides the clear button through updateClearBtnState.
		webAddressEditText.clearFocus();
		webAddressEditText.setCursorVisible(false);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(webAddressEditText.getWindowToken(), 0);

		updateBackAndForwardBtnState();
	}

	/**
	 * Counts the active downloads and updates the badge; safe to call from download callbacks
	 * because updateDownloadTip posts to the UI thread.
	 */
	public void updateDownloadingCountTip() {
		int count = DownloadManager.getInstance(getApplicationContext()).getDownloadingList().size();
		updateDownloadTip(count);
	}

	/**
	 * A count above zero shows the number and pulses it when the text differs from what is shown.
	 * Zero hides the badge without clearing its text.
	 */
	private void updateDownloadTip(final int count) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (count > 0) {
					if (!String.valueOf(count).equals(downloadTipView.getText())) {
						// 数字发生变化了，展示一个动画
						ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f,
								Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						scaleAnimation.setDuration(300);
						downloadTipView.startAnimation(scaleAnimation);
					}

					downloadTipView.setText(String.valueOf(count));
					downloadTipView.setVisibility(View.VISIBLE);
				} else {
					downloadTipView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	public void downloadStart(MusicModel info) {
		updateDownloadingCountTip();
	}

	@Override
	public void downloadPause(MusicModel info) {
		updateDownloadingCountTip();
	}

	@Override
	public void downloadFinished(MusicModel info) {
		updateDownloadingCountTip();
	}

	@Override
	public void downloadProgress(MusicModel info, float progress, int bytesWritten, int totalSize, float kbps) {

	}

	@Override
	public void downloadFailed(MusicModel info, String error) {
		updateDownloadingCountTip();
	}

	/**
	 * Builds a full-screen translucent layer with a list one third of the screen high pinned to
	 * its bottom. Tapping the dimmed area dismisses the popup, and outside touches are allowed to
	 * close it as well.
	 */
	private void initToDownloadDataPopupView() {
		RelativeLayout rootView = new RelativeLayout(this);
		rootView.setBackgroundColor(Color.argb(102, 0, 0, 0));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				CommUtil.getScreenHeight(this) / 3);

		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		ListView listView = new ListView(this);
		rootView.addView(listView, params);

		toDownloadDataListAdapter = new ToDownloadDataListAdapter();
		toDownloadDataPopupView = new PopupWindow(rootView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		listView.setBackgroundColor(Color.rgb(245, 245, 245));
		listView.setDividerHeight(1);
		toDownloadDataPopupView.setOutsideTouchable(true);

		listView.setAdapter(toDownloadDataListAdapter);

		rootView.setClickable(true);
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toDownloadDataPopupView.dismiss();
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Keeps the clear button in step with the text as it is typed or set.
		updateClearBtnState();
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the Go action loads. Returning true consumes every editor action, including ones
		// that do nothing here.
		switch (actionId) {
			case EditorInfo.IME_ACTION_GO:
				loadUrl();
				updateClearBtnState();
				break;
		}
		return true;
	}

	@Override
	public void parseProgress(String url, float progress) {

	}

	@Override
	public void parseSuccess(String url, List<MusicModel> list) {

		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("解析", "解析成功");
		FlurryAgent.logEvent("WEB页->网页解析", articleParams);
		Answers.getInstance().logCustom(new CustomEvent("WEB页->网页解析").putCustomAttribute("名称", "解析成功"));

		endWait();
		stopCheckAnim();
		showPopup(list);
	}

	private void showPopup(List<MusicModel> datas) {
		toDownloadDataListAdapter.setMusicList(datas);
		// The negative y offset moves the popup up from the footbar by the screen height plus the
		// bar height, so the full-screen layer starts at the top rather than below the bar.
		toDownloadDataPopupView.showAsDropDown(footbar, 0, 0 - CommUtil.getScreenHeight(this) - footbar.getHeight());
	}

	@Override
	public void parseFailure(String url, Exception e) {

		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("解析", "解析失败");
		FlurryAgent.logEvent("WEB页->网页解析", articleParams);
		Answers.getInstance().logCustom(new CustomEvent("WEB页->网页解析").putCustomAttribute("名称", "解析失败"));

		endWait();
		stopCheckAnim();

		Toast.makeText(this, R.string.tip_check_url_nothing, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 数据适配器
	 */
	class ToDownloadDataListAdapter extends BaseListAdapter {

		/**
		 * Starts with a null list. showPopup fills it through setMusicList before each display.
		 */
		public ToDownloadDataListAdapter() {
			super(WebActivity.this, null);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.to_download_list_item, null);
				holder = new ItemViewHolder();
				holder.iconView = convertView.findViewById(R.id.to_download_icon);
				holder.titleView = convertView.findViewById(R.id.to_download_textview_title);
				holder.descView = convertView.findViewById(R.id.to_download_textview_desc);

				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			MusicModel musicModel = (MusicModel) getItem(position);
			if (musicModel != null) {
				String musicMimeType = musicModel.getMusicMimeType();

				holder.titleView.setText(musicModel.getTitle());

				String desc = musicModel.getMusicExtension();
				if (TextUtils.isEmpty(desc)) {
					desc = musicModel.getSize();
				} else {
					if (!TextUtils.isEmpty(musicModel.getSize())) {
						desc = desc + " | " + musicModel.getSize();
					}
				}

				holder.descView.setText(desc);

				// Torrent entries get the bt icon; the rest get a video or music icon depending on
				// the title.
				if (!musicModel.isBTDownload()) {

					if (FileTraversalManager.isVideoMediaType(musicModel.getTitle())) {
						holder.iconView.setImageResource(R.drawable.icon_video);
					} else {
						holder.iconView.setImageResource(R.drawable.icon_music);
					}
				} else {
					holder.iconView.setImageResource(R.drawable.bt_default);
				}

				// A new listener is set on each bind, so a recycled row always acts on the model
				// it currently shows.
				convertView.setOnClickListener(new ToDownloadDataClickListener(musicModel));
			}

			return convertView;
		}

		class ToDownloadDataClickListener implements View.OnClickListener {
			private MusicModel musicModel = null;

			public ToDownloadDataClickListener(MusicModel musicModel) {
				this.musicModel = musicModel;
			}

			@Override
			public void onClick(View v) {

				if (mFotoAbroadInterstitialAd != null) {
					mFotoAbroadInterstitialAd.destoryInterstitialAd();
					mFotoAbroadInterstitialAd = null;
				}
				mFotoAbroadInterstitialAd = new FotoAbroadInterstitialAd();
				mFotoAbroadInterstitialAd.laodInterstitialAd(WebActivity.this, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID", true);

				toDownloadDataPopupView.dismiss();
				DownloadManager manager = DownloadManager.getInstance(getContext());

				if (manager.isMusicNeedDownload(musicModel)) {

					if (manager.downloadMusic(musicModel, getContext())) {
						updateDownloadingCountTip();
					}
				} else {
					Toast.makeText(getContext(), getContext().getString(R.string.tip_already_download),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		class ItemViewHolder {
			public TextView titleView = null;
			public TextView descView = null;
			public ImageView iconView = null;
		}
	}

	/**
	 * Takes four strings in order: page URL, download URL, name, and MIME type, which is sent as
	 * "extension". SyncHttpClient blocks this background thread until the post finishes; the
	 * result is always null.
	 */
	class UploadMatchUrl extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			String webUrl = params[0];
			String url = params[1];
			String name = params[2];
			String extension = params[3];

			RequestParams uploadParams = new RequestParams();
			uploadParams.put("url", webUrl);
			uploadParams.put("download", url);
			uploadParams.put("name", name);
			uploadParams.put("extension", extension);

			SyncHttpClient client = new SyncHttpClient();
			client.setConnectTimeout(60 * 1000);
			client.post(NetUrlConstants.UPLOAD_MUSIC_WHILIST_INFO, uploadParams, new JsonHttpResponseHandler() {

				@Override
				public void onStart() {
					super.onStart();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					super.onSuccess(statusCode, headers, responseString);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}
			});

			return null;

		}

	}

	public void onStopWait(View view) {
		// Ends the wait the same way as back does when the mask is showing.
		endWait();
		stopCheckAnim();
	}

	/**
	 * Opens the search screen with the current address text; the answer comes back through
	 * onActivityResult with code 0.
	 */
	public void onGoSearch(View view) {
		Intent intent = new Intent(this, SearchInputActivity.class);
		intent.putExtra("keyword", webAddressEditText.getText().toString());
		startActivityForResult(intent, 0);
	}

	private void showWait() {
		waitMask.setVisibility(View.VISIBLE);
	}

	/**
	 * Every way out of the wait goes through here: success, failure, back and onStopWait. So the
	 * parse task is cancelled and its reference cleared each time.
	 */
	private void endWait() {
		waitMask.setVisibility(View.GONE);

		if (webSourceParseTask != null) {
			webSourceParseTask.cancel(true);
			webSourceParseTask = null;
		}
	}

	/**
	 * 取消异步解析
	 */
	class WaitCancelListener implements DialogInterface.OnDismissListener {
		/**
		 * Cancels its task, interrupting it if running, when the dialog it listens to is
		 * dismissed. setTask changes which task that is, and a null task makes dismissal do
		 * nothing.
		 */
		private AsyncTask task = null;

		public WaitCancelListener(AsyncTask task) {
			this.task = task;
		}

		public void setTask(AsyncTask task) {
			this.task = task;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (task != null) {
				task.cancel(true);
			}
		}
	}
}
