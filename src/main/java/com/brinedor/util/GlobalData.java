/*
 * Holds process-wide app state in a lazily created singleton: a URL whitelist, the current
 * full-screen native ad and an ad-id map. Static helpers cover settings kept in the "app_setting"
 * preferences file, favourite websites stored through DBHelper, ad loading and opening store
 * pages. loadAdData requests an ad asynchronously; its success callback hands the ad to
 * setFullFBAdInfo, which destroys the previous one, and records the load time. getAdIdFromIdsMap
 * resolves an ad id from the map first and from a same-named BuildConfig field second.
 */
package com.brinedor.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.brinedor.ads.FotoNativeInfo;
import com.brinedor.ads.wallmode.FotoNativeAd;
import com.brinedor.comlib.TCommUtil;
import com.brinedor.videoDownloadSimple.DBHelper;
import com.brinedor.videoDownloadSimple.FavoriteWebSite;
import com.brinedor.videoDownloadSimple.MusicDownloadApp;
import com.zallalor.timber.utils.PreferencesUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mp3.soundcloud.pandro.spotify.spotify.music.downloader.BuildConfig;

public class GlobalData {

	/**
	 * Created on the first call to instance() and shared by every caller afterwards.
	 */
	private static GlobalData instance = null;
	/**
	 * Null until setWhiteUrlList is called. The setter stores the caller's list itself, so later
	 * changes to that list show through the getter.
	 */
	private ArrayList<String> whiteUrlList = null;
	private FotoNativeInfo fullFBAdInfo = null;
	private long loadSecTime = 0;

	public static GlobalData instance() {
		if (instance == null) {
			synchronized (GlobalData.class) {
				if (instance == null) {
					instance = new GlobalData();
				}
			}
		}
		return instance;
	}

	public ArrayList<String> getWhiteUrlList() {
		return whiteUrlList;
	}

	public void setWhiteUrlList(ArrayList<String> whiteUrlList) {
		this.whiteUrlList = whiteUrlList;
	}
	
	/*************************setting数据存储(SharedPreferences)***********************************/
	private static final String NAME = "app_setting";

	/**
	 * Preference file and key under which loadAdData records the time of the last successful ad
	 * load.
	 */
	private static String HISTORY_LOAD_TIME_NAME = "HISTORY_LOAD_TIME_NAME";
	private static String HISTORY_LOAD_TIME_KEY = "HISTORY_LOAD_TIME_KEY";

	/**
	 * commit() writes synchronously and returns whether the write succeeded; a null context
	 * returns false without writing.
	 */
	public static boolean setWifiDownloadOnly(Context context, boolean isWifiOnly) {
		boolean result = false;
		if (context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putBoolean("is_wifi_download_only", isWifiOnly);
			result = edit.commit();
		}
		return result;
	}
	
	public static boolean isWifiDownloadOnly(Context context) {
		boolean result = false;
		if (context != null) {
			result = PreferencesUtility.getInstance(context).downloadOnlyWhenWifi();
		}
		return result;
	}
	
	/**
	 * True only when DBHelper finds a favourite stored under exactly this url; a null context
	 * gives false.
	 */
	public static boolean isFavoriteWeb(Context context, String url) {
		if (context != null) {
			FavoriteWebSite webSite = DBHelper.getInstance(context)
					.findFavoriteByUrl(url);
			return webSite != null;
		}

		return false;
	}
	
	public static boolean saveFavoriteWeb(Context context, FavoriteWebSite webSite) {
		if (context != null) {
			return DBHelper.getInstance(context).saveFavorite(webSite);
		}
		return false;
	}
	
	
	/**
	 * This method and the next two pass the context straight to DBHelper with no null check, so
	 * callers must supply a non-null one.
	 */
	public static List<FavoriteWebSite> getFavoriteWebSites(Context context) {
		return DBHelper.getInstance(context).getFavoriteWebSites();
	}
	
	public static boolean removeFavoriteWebSite(Context context, FavoriteWebSite webSite){
		return DBHelper.getInstance(context).removeFavorite(webSite);
	}
	
	public static boolean clearAllFavoriteWebSite(Context context){
		return DBHelper.getInstance(context).removeAllFavorite();
	}
	
	public static boolean setAppUsed(Context context, boolean isAppUsed) {
		boolean result = false;
		if (context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putBoolean("isAppUsed", isAppUsed);
			result = edit.commit();
		}
		return result;
	}
	
	
	/**
	 * Reports first use until setAppUsed(context, true) has been committed; a null context yields
	 * false, not true.
	 */
	public static boolean isAppFirstUse(Context context){
		if(context != null){
			SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
			return !sharedPreferences.getBoolean("isAppUsed", false);
		}
		
		return false;
	}
	
	/**
	 * Stores false under the key that isHomeGuideShow reads with a default of true, so the guide
	 * counts as pending until this runs once.
	 */
	public static boolean setHomeGuideShown(Context context) {
		boolean result = false;
		if (context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putBoolean("isHomeGuideShow", false);
			result = edit.commit();
		}
		return result;
	}

	public static boolean isHomeGuideShow(Context context) {
		if (context != null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
			return sharedPreferences.getBoolean( "isHomeGuideShow", true);
		}
		return false;
	}

	/**
	 * Uses the application's context rather than a caller's, so it needs none passed in; a missing
	 * key reads as 0.
	 */
	public static long getLoadSecTime(String name,String key) {
		return MusicDownloadApp.getInstance().context.getSharedPreferences(name, Context.MODE_PRIVATE).
				getLong(key, 0);
	}

	public static void setLoadSecTime(long time,String name,String key) {
		SharedPreferences sharedPreferences = MusicDownloadApp.getInstance().context.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(key, time);
		editor.commit();
	}


	/**
	 * Each call makes a new FotoNativeAd; results arrive later through the listener, not as a
	 * return value.
	 */
	public static void loadAdData() {

		Context context = MusicDownloadApp.getInstance().context;
		FotoNativeAd nativeAd = new FotoNativeAd(context);

		nativeAd.setAdLisener(new FotoNativeAd.FotoNativeAdLisener() {
			@Override
			public void onLoaded(FotoNativeInfo fotoNativeInfo, FotoNativeAd.NativeType nativeType) {

				// Replacing the held ad destroys the previous one first; see setFullFBAdInfo.
				GlobalData.instance().setFullFBAdInfo(fotoNativeInfo);

				// The value is whole minutes since the epoch: 1,700,000,000,000 ms / 1000 / 60
				// gives 28,333,333.
				long curTimeSec = System.currentTimeMillis()/1000/60;
				setLoadSecTime(curTimeSec, HISTORY_LOAD_TIME_NAME, HISTORY_LOAD_TIME_KEY);

				Log.v("FULL_AD_REQUEST","SUCESS");

			}

			@Override
			public void onFailed(int errorCode, FotoNativeAd.NativeType nativeType) {

				Log.v("FULL_AD_REQUEST","FAILURE"+errorCode);

			}

			@Override
			public void onClicked(FotoNativeAd.NativeType nativeType) {
				Log.v("FULL_AD_CLICK","onClicked");
				// Sent on the application so any receiver registered for this action can react to
				// the click.
				Intent filterIntent = new Intent("ACTION_FULL_AD_CLICK");
				MusicDownloadApp.getInstance().sendBroadcast(filterIntent);
			}
		});
		nativeAd.loadAd("YOUR_FACEBOOK_PLACEMENT_ID", FotoNativeAd.NativeType.FACEBOOK);

		Log.v("FULL_AD_REQUEST","START");
	}



	public void loadFullActivityAd() {
		loadAdData();
	}

	public FotoNativeInfo getFullFBAdInfo() {
		return fullFBAdInfo;
	}

	/**
	 * Unregisters and destroys the held ad before replacing it, so only one ad is kept alive;
	 * passing null just releases the current ad.
	 */
	public void setFullFBAdInfo(FotoNativeInfo fBAdInfo) {
		if (fullFBAdInfo!=null) {
			fullFBAdInfo.unregisterView();
			fullFBAdInfo.destoryAd();
		}
		this.fullFBAdInfo = fBAdInfo;
	}

	/**
	 *
	 * @param detailUrl could be a store detail url or a package name
	 *
	 */
	public static void openGooglePlayMarket(Context context, String detailUrl) {
		try {
			// Only an argument with no scheme is prefixed as a package id. Anything thrown is
			// swallowed here.
			openGooglePlayMarket(context,detailUrl,!detailUrl.contains("://"),false);
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public static void openGooglePlayMarket(Context context, String url,boolean bDetailUrlMayFromPackageName,boolean bForceLaunchByGooglePlay) {
		if (context==null) {
			return;
		}
		String detailUrl = url;
		if (url.startsWith("com.") || bDetailUrlMayFromPackageName) {
			detailUrl = "market://details?id=" + url;
		}

		try {
			// With the store app installed and forcing requested, the view intent is aimed at the
			// store's launcher activity whenever that activity resolves.
			if (bForceLaunchByGooglePlay && TCommUtil.isInstalled(context,"com.android.vending")) {

				Uri uri = Uri.parse(detailUrl);
				String packageName = "com.android.vending";
				Intent intentLaunch = new Intent(Intent.ACTION_MAIN);
				intentLaunch.setPackage(packageName);
				intentLaunch.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName componentName = intentLaunch.resolveActivity(context.getPackageManager());
				String className = componentName == null ? null : componentName.getClassName();

				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				// Starting an activity from a non-Activity context requires
				// FLAG_ACTIVITY_NEW_TASK.
				if (!(context instanceof Activity)) {
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				// The class is set only for a real name; otherwise the system resolves the intent
				// from its URI alone.
				if (className != null && !className.equals("") && !className.equals("null")) {
					it.setClassName(packageName, className);
				}
				context.startActivity(it);

			}
			else {

				Uri uri = Uri.parse(detailUrl);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				if (!(context instanceof Activity)) {
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(it);
			}

		}
		catch (ActivityNotFoundException e) {
			// Failures, including no handler for the link, are reported to Crashlytics instead of
			// propagating.
			Crashlytics.logException(e);
		}
		catch (Throwable ex) {
			Crashlytics.logException(ex);
		}
	}


	/**
	 * A key added again overwrites its earlier value.
	 */
	private Map<String, String> adIds = new HashMap<String, String>();

	public void addKeyValueToIdsMap(String key,String value){
		if (adIds == null) {
			adIds = new HashMap<String, String>();
		}
		adIds.put(key,value);
	}

	/**
	 * A null or empty map value falls through to reflection: the public static BuildConfig field
	 * named key is read and converted with toString(). If no such field exists, or its value is
	 * null, the exception is printed and null is returned.
	 */
	public String getAdIdFromIdsMap(String key) {
		String adId = null;
		if (adIds != null && adIds.size() > 0) {
			adId = adIds.get(key);
		}
		if (adId == null || adId.length() == 0) {
			try {
				adId = BuildConfig.class.getField(key).get(null).toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return adId;
	}
}
