// Stand-in for the ad service's interstitial ad: a no-op-safe stand-in that loads and shows nothing.
package com.brinedor.ads.wallview;

import android.app.Activity;

public class FotoAbroadInterstitialAd {

    public void laodInterstitialAd(Activity activity, String placementId, boolean showWhenLoaded) {
    }

    public void destoryInterstitialAd() {
    }
}
