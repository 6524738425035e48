// Stand-in for the ad service's loaded native ad: one plain house ad (text only, no image URLs); a click on the registered view is reported to the loader.
package com.brinedor.ads;

import android.view.View;

public class FotoNativeInfo {

    public static final String HOUSE_TITLE = "Sponsored";
    public static final String HOUSE_DETAIL = "Your ad could be here";
    public static final String HOUSE_ACTION = "Learn more";

    public String title;
    public String detail;
    public String action;
    public String iconUrl;
    public String imageUrl;

    private View.OnClickListener mClickListener;
    private View mRegisteredView;

    public FotoNativeInfo(String title, String detail, String action, View.OnClickListener clickListener) {
        this.title = title;
        this.detail = detail;
        this.action = action;
        mClickListener = clickListener;
    }

    public void registerViewForInteraction(View view) {
        unregisterView();
        mRegisteredView = view;
        view.setOnClickListener(mClickListener);
    }

    public void unregisterView() {
        if (mRegisteredView != null) {
            mRegisteredView.setOnClickListener(null);
            mRegisteredView = null;
        }
    }

    public void destoryAd() {
        unregisterView();
        mClickListener = null;
    }
}
