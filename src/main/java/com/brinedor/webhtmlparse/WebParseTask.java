package com.brinedor.webhtmlparse;

import android.os.AsyncTask;

import com.brinedor.videoDownloadSimple.MusicModel;

import java.util.ArrayList;

/**
 * Parses one page in the background with WebParseManager and reports to the listener on the UI
 * thread. A cancelled task reports nothing.
 */
public class WebParseTask extends AsyncTask<Void, Void, ArrayList<MusicModel>> {

    private String mUrl;
    private WebParseListener mListener;
    private Exception mException = null;

    public WebParseTask(String url, WebParseListener listener) {
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected ArrayList<MusicModel> doInBackground(Void... params) {
        try {
            return WebParseManager.parseWebHtml(mUrl);
        } catch (Exception e) {
            // Parsers may throw on unexpected pages; the error goes to parseFailure.
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<MusicModel> musicList) {
        if (musicList != null && musicList.size() > 0) {
            mListener.parseSuccess(mUrl, musicList);
        } else {
            mListener.parseFailure(mUrl, mException);
        }
    }
}
