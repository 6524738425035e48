/*
 * Shows a full-screen native ad taken from GlobalData: icon, main image, title, text, action label
 * and a Close button. onCreate sizes the image to the screen, starts both image loads, fills the
 * texts, registers the parent view with the ad object, and then registers a receiver for the
 * "ACTION_FULL_AD_CLICK" broadcast. That broadcast only sets a flag, and the exit happens in
 * onPause. So leaving the screen after an ad click goes through startHomeActivity, just as Close
 * does. That method opens MainActivity only when the launch extra names SplashActivity, and it
 * finishes this activity in every case.
 */
package com.brinedor.videoDownloadSimple;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.ads.FotoNativeInfo;
import com.brinedor.commonlibrary.util.CommUtil;
import com.brinedor.util.GlobalData;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.activities.MainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Timer;

public class LaunchFullAdActivity extends FullActivity {
    /**
     * Intent extra key read by startHomeActivity; its value decides whether closing goes on to
     * MainActivity.
     */
    public final static String EXTRA_FULL_AD_FROM_SOURCE = "EXTRA_FULL_AD_FROM_SOURCE";
    private int timeCount = 3;
    private Timer timer;
    private TextView jumpTextView = null;
    private ImageView iconImgView = null;
    private ImageView adImgview = null;
    private TextView titleTextView = null;
    private TextView contentTextView = null;
    private TextView actionTextView = null;
    private FotoNativeInfo curAdInfo;
    /**
     * Set by the click receiver and read in onPause; onResume resets it to false, so it only
     * covers the pause that follows a reported click.
     */
    private boolean clickAdView = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below; requesting one after
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // May be null; each later use of the ad info is guarded by a null check, leaving those
        // views with their layout contents.
        curAdInfo = GlobalData.instance().getFullFBAdInfo();

        setContentView(R.layout.activity_launch_full_ad);
        View adView = findViewById(R.id.parent_view);
        jumpTextView = findViewById(R.id.btn_cancel);
        iconImgView = findViewById(R.id.icon_imgview);
        adImgview = findViewById(R.id.ad_img);
        titleTextView = findViewById(R.id.title_text);
        contentTextView = findViewById(R.id.content_text);
        actionTextView = findViewById(R.id.action_text);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams params = adImgview.getLayoutParams();
        // The image width is the screen width less 40dp, and the height keeps a 300:157 ratio with
        // integer division: a 1000 px width gives 1000 * 157 / 300 = 523 px.
        params.width = screenWidth - CommUtil.dip2px(this, 40.0f);
        params.height = params.width * 157 / 300;

        // A width under 2 px, or a negative one, makes the height 0 or less (1 * 157 / 300 = 0);
        // the image then falls back to a square.
        if (params.height <= 0) {
            params.height = params.width;
        }
        adImgview.setLayoutParams(params);

        jumpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              startHomeActivity(LaunchFullAdActivity.this);
            }
        });


        if (curAdInfo != null && curAdInfo.iconUrl != null && curAdInfo.iconUrl.length() > 0) {
            // Cancels any load still bound to this view so an earlier request cannot land in it
            // after this one.
            ImageLoader.getInstance().cancelDisplayTask(iconImgView);
            ImageLoader.getInstance().displayImage(curAdInfo.iconUrl, iconImgView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }


        if (curAdInfo != null && curAdInfo.imageUrl != null && curAdInfo.imageUrl.length() > 0) {
            ImageLoader.getInstance().cancelDisplayTask(adImgview);
            ImageLoader.getInstance().displayImage(curAdInfo.imageUrl, adImgview, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Only a failed main image clears the tag kept on the view under
                    // image_loader_url; every icon listener callback does nothing.
                    view.setTag(R.id.image_loader_url, null);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }


        jumpTextView.setText("Close");

        // Texts are set and the parent view registered only when ad info exists; the Close button
        // works either way.
        if (curAdInfo != null){
            titleTextView.setText(curAdInfo.title);
            contentTextView.setText(curAdInfo.detail);
            actionTextView.setText(curAdInfo.action);
            // 在广告展示的view中进行广告的注册
            curAdInfo.registerViewForInteraction(adView);
        }

        onRegisterReceiver();
    }

    public void startHomeActivity(Context context) {
     // The extra is compared ignoring case; for any other source the activity just finishes
     // without opening MainActivity.
     if (getIntent().getStringExtra(EXTRA_FULL_AD_FROM_SOURCE).equalsIgnoreCase("SplashActivity")) {
            Intent i = new Intent(context, MainActivity.class);
            startActivity(i);
            // 横向滑动效果
            overridePendingTransition(R.anim.push_left_in, R.anim.hold);
        }
        finish();
    }

    /**
     * Only records that the ad was clicked; the navigation itself is left to onPause.
     */
    private BroadcastReceiver fullAdClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equalsIgnoreCase("ACTION_FULL_AD_CLICK")) {
                clickAdView = true;
            }
        }
    };

    private void onRegisterReceiver() {
        //实例化过滤器并设置要过滤的广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_FULL_AD_CLICK");
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
        // the activity; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerReceiver(fullAdClickReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(fullAdClickReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause that follows a reported ad click leaves the ad screen the same way Close does.
        if (clickAdView) {
            startHomeActivity(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        clickAdView = false ;
    }

}
