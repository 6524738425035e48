/*
 * Sends keyword searches as POST requests to one search URL, one kind for BT results and one for
 * MP3 results, and hands the parsed MusicModel list back through requestSearchMusicDataCallback.
 * The two kinds keep separate state. The MP3 path uses isLoading, total and requestHandle, and the
 * BT path uses btIsLoading, btTotal and btRequestHandle, so one search of each kind can be in
 * flight at once. Starting a search cancels the earlier one of the same kind, and each response
 * handler clears its kind's flag and handle before reporting. Each stage of a search is also
 * logged as an analytics event to Flurry and Answers.
 */
package com.brinedor.videoDownloadSimple;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.brinedor.jsonparse.JSONUtils;
import com.brinedor.util.NetUrlConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers normally use the object from sharedInstance, but the public constructor also allows
 * separate objects, each with its own loading flags, totals and request handles.
 */
public class MusicSearchNetManager {
    private static final String TAG = "MusicSearchNetManager";

    /**
     * Sent as the limit form field on both kinds of search. skip is passed through unchanged, so a
     * caller that wants another page must choose skip itself.
     */
    public static final int LIMIT = 10;

    /**
     * Shared object returned by sharedInstance. It is public, so any code can read or replace it,
     * and destroy sets it back to null.
     */
    public static MusicSearchNetManager instance = null;

    /**
     * Tells a callback which kind of search a result or failure belongs to; BT requests send type
     * bt and MP3 requests send type mp3.
     */
    public enum SEARCH_SOURCE {
        BT,
        MP3
    }

    /**
     * Each handler path ends in one of these two calls, made only when a listener was passed.
     * requestFailed also covers a null or empty keyword, which is reported at once without a
     * request, and it passes the keyword back as given, possibly null.
     */
    public interface requestSearchMusicDataCallback {
        void requestCompleted(ArrayList<MusicModel> musicList, SEARCH_SOURCE source);

        void requestFailed(String keywords, SEARCH_SOURCE source);
    }

    public MusicSearchNetManager() {
    }

    /**
     * Creates the shared object on the first call and again after destroy; other calls return the
     * existing one.
     */
    public static MusicSearchNetManager sharedInstance() {
        if (instance == null) {
            synchronized (MusicSearchNetManager.class) {
                instance = new MusicSearchNetManager();
            }
        }
        return instance;
    }

    /**
     * True from the moment an MP3 search is posted until one of its handlers runs or
     * cancelDownload is called.
     */
    public boolean isLoading = false;
    /**
     * Written from meta.total by the MP3 handler (btTotal by the BT one). It keeps its last value
     * when a response has no meta object.
     */
    public int total = 0;

    /**
     * BT counterparts of isLoading and total, changed only by the BT search, its handler and
     * btCancelDownload.
     */
    public boolean btIsLoading = false;
    public int btTotal = 0;

    /**
     * Handles of the request in flight for each kind, kept so the next search of that kind or a
     * cancel call can abort it. Each handler sets its own handle back to null when it runs.
     */
    private RequestHandle requestHandle = null;
    private RequestHandle btRequestHandle = null;

    /**
     * Aborts only the MP3 request, passing true so a running request may be interrupted, and
     * clears isLoading even when nothing was in flight. total keeps its last value.
     */
    public void cancelDownload() {

        if (requestHandle != null) {
            requestHandle.cancel(true);
            requestHandle = null;
        }

        isLoading = false;
    }

    public void btCancelDownload() {

        if (btRequestHandle != null) {
            btRequestHandle.cancel(true);
            btRequestHandle = null;
        }

        btIsLoading = false;
    }

    /**
     * Acts on the shared instance, not necessarily on this object. It cancels both kinds of
     * request on it and drops it, so the next sharedInstance call builds a new object with zeroed
     * totals.
     */
    public void destroy() {
        if (instance != null) {
            instance.cancelDownload();
            instance.btCancelDownload();
            instance = null;
        }
    }

    /**
     * Posts a BT search as form fields keyword, skip, limit and type with a 60 second connect
     * timeout, and returns at once; the result arrives later through listener. A new
     * AsyncHttpClient is built per call, and the list handed to requestCompleted is created here
     * and filled only by this call's handler, so each search gets its own list.
     */
    public void requestSearchBTByKeyword(final String keywords, final int skip,
                                         final requestSearchMusicDataCallback listener) {
        // A null or empty keyword fails at once, without touching the request in flight or
        // btIsLoading.
        if (keywords == null || keywords.length() == 0) {
            if (listener != null) {
                listener.requestFailed(keywords, SEARCH_SOURCE.BT);
            }
        } else {
            // Cancels any earlier BT search first. btCancelDownload also clears btIsLoading, which
            // is set again below.
            btCancelDownload();

            final ArrayList<MusicModel> rtnMusicList = new ArrayList<MusicModel>();

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("keyword", keywords);
            // Numbers go out as strings; for example skip 0 and LIMIT 10 are sent as "0" and "10".
            params.put("skip", "" + skip);
            params.put("limit", "" + LIMIT);
            params.put("type", "bt");

            client.setConnectTimeout(60 * 1000);

            btIsLoading = true;

            // Start-of-search event. The events for data found, no data, a parse exception and a
            // request failure reuse the same event name with a different value.
            Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put("BT", "搜索开始");
            FlurryAgent.logEvent("搜索页->BT搜索", articleParams);
            Answers.getInstance().logCustom(new CustomEvent("搜索页->BT搜索").putCustomAttribute("名称", "搜索开始"));

            btRequestHandle = client.post(NetUrlConstants.SEARCH_MUSIC_URL, params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            // Cleared before the status check, so the flag and handle are reset
                            // whatever the status, and even when parsing throws.
                            btIsLoading = false;
                            btRequestHandle = null;

                            // A success callback with a status other than 200, or with a null
                            // body, skips parsing and goes straight to requestCompleted with an
                            // empty list.
                            if (statusCode == HttpStatus.SC_OK && response != null) {
                                try {
                                    JSONObject metaObject = JSONUtils.getJSONObject(response, "meta", null);
                                    if (metaObject != null) {
                                        // A meta object without a total field sets btTotal to 0.
                                        btTotal = JSONUtils.getInt(metaObject, "total", 0);
                                    }

                                    // Only the data array is read for items. An absent or empty
                                    // array still leads to requestCompleted with an empty list,
                                    // not requestFailed.
                                    JSONArray resArray = JSONUtils.getJSONArray(response, "data", null);
                                    if (resArray != null && resArray.length() > 0) {
                                        for (int i = 0; i < resArray.length(); i++) {
                                            JSONObject musicDict = JSONUtils.getJsonArrayItem(resArray, i);

                                            // Items for which initWithDict returns null are
                                            // skipped, so the list can be shorter than the array.
                                            // For example, 10 items with 2 rejected give 8 models.
                                            MusicModel music = MusicModel.initWithDict(musicDict);
                                            if (music != null) {
                                                rtnMusicList.add(music);
                                            }
                                        }
                                        Map<String, String> articleParams = new HashMap<String, String>();
                                        articleParams.put("BT", "搜索成功");
                                        FlurryAgent.logEvent("搜索页->BT搜索", articleParams);
                                        Answers.getInstance().logCustom(new CustomEvent("搜索页->BT搜索").putCustomAttribute("名称", "搜索成功"));
                                    } else {
                                        Map<String, String> articleParams = new HashMap<String, String>();
                                        articleParams.put("BT", "搜索无数据");
                                        FlurryAgent.logEvent("搜索页->BT搜索", articleParams);
                                        Answers.getInstance().logCustom(new CustomEvent("搜索页->BT搜索").putCustomAttribute("名称", "搜索无数据"));
                                    }
                                } catch (Exception e) {
                                    // Any exception while parsing, including one thrown by
                                    // initWithDict, reports requestFailed and returns.
                                    // requestCompleted is then not called, and models already
                                    // added are dropped.
                                    btIsLoading = false;
                                    btRequestHandle = null;

                                    if (listener != null) {
                                        listener.requestFailed(keywords, SEARCH_SOURCE.BT);
                                    }
                                    e.printStackTrace();

                                    Map<String, String> articleParams = new HashMap<String, String>();
                                    articleParams.put("BT", "搜索异常");
                                    FlurryAgent.logEvent("搜索页->BT搜索", articleParams);
                                    Answers.getInstance().logCustom(new CustomEvent("搜索页->BT搜索").putCustomAttribute("名称", "搜索异常"));
                                    return;
                                }
                            }

                            // Reached on every onSuccess call whatever the status, unless parsing
                            // threw and requestFailed was reported instead.
                            if (listener != null) {
                                listener.requestCompleted(rtnMusicList, SEARCH_SOURCE.BT);
                            }
                        }

                        // Receives an error whose body was not parsed as JSON. The variant below
                        // receives one parsed as a JSONObject; both clear the BT state and report
                        // requestFailed in the same way.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString,
                                              Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);

                            btIsLoading = false;
                            btRequestHandle = null;

                            if (listener != null) {
                                listener.requestFailed(keywords, SEARCH_SOURCE.BT);
                            }

                            Map<String, String> articleParams = new HashMap<String, String>();
                            articleParams.put("BT", "搜索失败");
                            FlurryAgent.logEvent("搜索页->BT搜索", articleParams);
                            Answers.getInstance().logCustom(new CustomEvent("搜索页->BT搜索").putCustomAttribute("名称", "搜索失败"));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                              JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);

                            btIsLoading = false;
                            btRequestHandle = null;

                            if (listener != null) {
                                listener.requestFailed(keywords, SEARCH_SOURCE.BT);
                            }

                            Map<String, String> articleParams = new HashMap<String, String>();
                            articleParams.put("BT", "搜索失败");
                            FlurryAgent.logEvent("搜索页->BT搜索", articleParams);
                            Answers.getInstance().logCustom(new CustomEvent("搜索页->BT搜索").putCustomAttribute("名称", "搜索失败"));
                        }
                    });
        }
    }

    /**
     * Same flow as requestSearchBTByKeyword with type mp3, but it cancels and tracks only the MP3
     * request and writes total instead of btTotal. A BT search in flight is left running.
     */
    public void requestSearchMusicByKeyword(final String keywords, final int skip,
                                            final requestSearchMusicDataCallback listener) {
        if (keywords == null || keywords.length() == 0) {
            if (listener != null) {
                listener.requestFailed(keywords, SEARCH_SOURCE.MP3);
            }
        } else {
            cancelDownload();

            final ArrayList<MusicModel> rtnMusicList = new ArrayList<MusicModel>();

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("keyword", keywords);
            params.put("skip", "" + skip);
            params.put("limit", "" + LIMIT);
            params.put("type", "mp3");

            client.setConnectTimeout(60 * 1000);

            // Set after cancelDownload has cleared it, and cleared again by whichever handler
            // runs.
            isLoading = true;

            Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put("MP3", "搜索开始");
            FlurryAgent.logEvent("搜索页->MP3搜索", articleParams);
            Answers.getInstance().logCustom(new CustomEvent("搜索页->MP3搜索").putCustomAttribute("名称", "搜索开始"));

            requestHandle = client.post(NetUrlConstants.SEARCH_MUSIC_URL, params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            isLoading = false;
                            requestHandle = null;

                            // Same rules as the BT handler: only a 200 with a body is parsed, and
                            // requestCompleted follows unless parsing throws.
                            if (statusCode == HttpStatus.SC_OK && response != null) {
                                try {
                                    JSONObject metaObject = JSONUtils.getJSONObject(response, "meta", null);
                                    if (metaObject != null) {
                                        // Only MP3 responses update total; btTotal is left to the
                                        // BT handler.
                                        total = JSONUtils.getInt(metaObject, "total", 0);
                                    }

                                    JSONArray resArray = JSONUtils.getJSONArray(response, "data", null);
                                    if (resArray != null && resArray.length() > 0) {
                                        for (int i = 0; i < resArray.length(); i++) {
                                            JSONObject musicDict = JSONUtils.getJsonArrayItem(resArray, i);

                                            MusicModel music = MusicModel.initWithDict(musicDict);
                                            if (music != null) {
                                                rtnMusicList.add(music);
                                            }
                                        }
                                        Map<String, String> articleParams = new HashMap<String, String>();
                                        articleParams.put("MP3", "搜索成功");
                                        FlurryAgent.logEvent("搜索页->MP3搜索", articleParams);
                                        Answers.getInstance().logCustom(new CustomEvent("搜索页->MP3搜索").putCustomAttribute("名称", "搜索成功"));
                                    } else {
                                        Map<String, String> articleParams = new HashMap<String, String>();
                                        articleParams.put("MP3", "搜索无数据");
                                        FlurryAgent.logEvent("搜索页->MP3搜索", articleParams);
                                        Answers.getInstance().logCustom(new CustomEvent("搜索页->MP3搜索").putCustomAttribute("名称", "搜索无数据"));
                                    }
                                } catch (Exception e) {
                                    isLoading = false;
                                    requestHandle = null;

                                    if (listener != null) {
                                        listener.requestFailed(keywords, SEARCH_SOURCE.MP3);
                                    }
                                    e.printStackTrace();

                                    Map<String, String> articleParams = new HashMap<String, String>();
                                    articleParams.put("MP3", "搜索异常");
                                    FlurryAgent.logEvent("搜索页->MP3搜索", articleParams);
                                    Answers.getInstance().logCustom(new CustomEvent("搜索页->MP3搜索").putCustomAttribute("名称", "搜索异常"));
                                    return;
                                }
                            }

                            if (listener != null) {
                                listener.requestCompleted(rtnMusicList, SEARCH_SOURCE.MP3);
                            }
                        }

                        // Both failure variants clear only the MP3 state, leaving any BT search
                        // untouched.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString,
                                              Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);

                            isLoading = false;
                            requestHandle = null;

                            if (listener != null) {
                                listener.requestFailed(keywords, SEARCH_SOURCE.MP3);
                            }

                            Map<String, String> articleParams = new HashMap<String, String>();
                            articleParams.put("MP3", "搜索失败");
                            FlurryAgent.logEvent("搜索页->MP3搜索", articleParams);
                            Answers.getInstance().logCustom(new CustomEvent("搜索页->MP3搜索").putCustomAttribute("名称", "搜索失败"));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                              JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);

                            isLoading = false;
                            requestHandle = null;

                            if (listener != null) {
                                listener.requestFailed(keywords, SEARCH_SOURCE.MP3);
                            }

                            Map<String, String> articleParams = new HashMap<String, String>();
                            articleParams.put("MP3", "搜索失败");
                            FlurryAgent.logEvent("搜索页->MP3搜索", articleParams);
                            Answers.getInstance().logCustom(new CustomEvent("搜索页->MP3搜索").putCustomAttribute("名称", "搜索失败"));
                        }
                    });
        }
    }
}
