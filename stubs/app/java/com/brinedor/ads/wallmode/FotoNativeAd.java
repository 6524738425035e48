// Stand-in for the ad service's native ad loader: every load succeeds at once with one plain house ad.
package com.brinedor.ads.wallmode;

import android.content.Context;
import android.view.View;

import com.brinedor.ads.FotoNativeInfo;

public class FotoNativeAd {

    public enum NativeType {
        FACEBOOK
    }

    public interface FotoNativeAdLisener {
        void onLoaded(FotoNativeInfo info, NativeType type);

        void onFailed(int errorCode, NativeType type);

        void onClicked(NativeType type);
    }

    private FotoNativeAdLisener mLisener;

    public FotoNativeAd(Context context) {
    }

    public void setAdLisener(FotoNativeAdLisener lisener) {
        mLisener = lisener;
    }

    public void loadAd(String placementId, final NativeType type) {
        if (mLisener == null) {
            return;
        }
        FotoNativeInfo info = new FotoNativeInfo(FotoNativeInfo.HOUSE_TITLE, FotoNativeInfo.HOUSE_DETAIL,
                FotoNativeInfo.HOUSE_ACTION, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLisener != null) {
                            mLisener.onClicked(type);
                        }
                    }
                });
        mLisener.onLoaded(info, type);
    }
}
