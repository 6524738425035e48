// Stand-in for the ad service's native ad wall view: every load succeeds at once and the view shows the plain house ad's text.
package com.brinedor.ads.wallmode;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brinedor.ads.FotoNativeInfo;

import org.json.JSONArray;

public class FotoMode3Wall extends FrameLayout {

    public interface FotoNativeBaseWallLisenter {
        void adLoaded(FotoMode3Wall wall);

        void adFailed();

        void adDelayLoad();
    }

    private TextView mTextView;
    private FotoNativeBaseWallLisenter mLisenter;

    public FotoMode3Wall(Activity activity) {
        super(activity);
        mTextView = new TextView(activity);
        mTextView.setGravity(Gravity.CENTER);
        addView(mTextView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static String getAdJsonString(String firstId, String secondId, String thirdId) {
        JSONArray ids = new JSONArray();
        ids.put(firstId);
        ids.put(secondId);
        ids.put(thirdId);
        return ids.toString();
    }

    public void loadAd(Activity activity, FotoNativeBaseWallLisenter lisenter, String idJson, boolean delay) {
        mLisenter = lisenter;
        reloadView(activity, 0);
        if (mLisenter != null) {
            mLisenter.adLoaded(this);
        }
    }

    public void reloadView(Activity activity, int style) {
        if (mTextView != null) {
            mTextView.setText(FotoNativeInfo.HOUSE_TITLE + "\n" + FotoNativeInfo.HOUSE_DETAIL + "\n" + FotoNativeInfo.HOUSE_ACTION);
        }
    }

    public void registerImpression(Activity activity, ViewGroup container) {
    }

    public void destroyAdWall() {
        mLisenter = null;
        removeAllViews();
        mTextView = null;
    }
}
