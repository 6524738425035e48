/*
 * Builds the home screen: buttons that open other pages of the hosting activity or launch
 * companion apps, two item counts gathered off the main thread, and one native ad card.
 * onCreateView inflates the layout, wires the clicks, applies theme backgrounds, hides the ad card
 * and starts a count task. onStart then restarts that task through reloadData, and onResume
 * requests a fresh ad. The count task and the ad callback both write into views held in fields.
 * onDestroyView cancels the task and releases the current ad.
 */
package com.zallalor.timber.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.ads.FotoNativeInfo;
import com.brinedor.ads.wallmode.FotoNativeAd;
import com.brinedor.comlib.TCommUtil;
import com.brinedor.commonlibrary.view.CircleImageView;
import com.brinedor.util.GlobalData;
import com.brinedor.videoDownloadSimple.DownloadManager;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.activities.MainActivity;
import com.zallalor.timber.fragments.Videos.VideoUtils;
import com.zallalor.timber.fragments.Videos.jyLogUtil;
import com.zallalor.timber.fragments.Videos.jyReportUtil;
import com.zallalor.timber.utils.Helpers;
import com.zallalor.timber.utils.PreferencesUtility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Page label sent with each usage report in onClick.
     */
    private static String pageName = "Home Page";

    Context context;

    View rootView;
    /**
     * Only one count task is kept at a time; reloadData cancels the old one before starting the
     * next.
     */
    private UpdateDataTask updateDataTask = null;
    private String ateKey = "light_theme";

    /**
     * Ad currently bound to adContainerView. A successful load replaces it, and onDestroyView
     * releases it.
     */
    private FotoNativeInfo curAdInfo = null;
    private View adContainerView = null;
    private CircleImageView adIconView = null;
    private TextView adTitleView = null;
    private TextView adContentView = null;
    private TextView adActionView = null;
    private ImageView adImageView = null;

    /**
     * Created on the main looper in onCreateView; the ad callback uses it to get back onto the
     * main thread.
     */
    private Handler handler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // reloadData does nothing until this has run, because it checks context for null.
        context = getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        rootView.findViewById(R.id.home_fm_btn_songs).setOnClickListener(this);
        rootView.findViewById(R.id.home_fm_btn_search).setOnClickListener(this);
        rootView.findViewById(R.id.home_fm_btn_downloadedlist).setOnClickListener(HomeFragment.this);
        rootView.findViewById(R.id.home_fm_btn_ad_app_convert).setOnClickListener(HomeFragment.this);
        rootView.findViewById(R.id.home_fm_btn_ad_app_video).setOnClickListener(HomeFragment.this);
        rootView.findViewById(R.id.jy_passbox).setOnClickListener(HomeFragment.this);

        adContainerView = rootView.findViewById(R.id.home_fm_ad_container);
        adIconView = rootView.findViewById(R.id.home_fm_ad_icon);
        adTitleView = rootView.findViewById(R.id.home_fm_ad_title);
        adContentView = rootView.findViewById(R.id.home_fm_ad_content);
        adActionView = rootView.findViewById(R.id.home_fm_ad_action);
        adImageView = rootView.findViewById(R.id.home_fm_ad_image);

        // Backgrounds follow the stored theme: dark or black use the dark drawables.
        if (!PreferencesUtility.getInstance(getActivity()).getTheme().equals("light")) {
            rootView.findViewById(R.id.home_fm_btn_songs).setBackgroundResource(R.drawable.home_btn_bg_dark);
            rootView.findViewById(R.id.home_fm_btn_search).setBackgroundResource(R.drawable.home_btn_bg_dark);
            rootView.findViewById(R.id.home_fm_btn_downloadedlist).setBackgroundResource(R.drawable.home_btn_bg_dark);
            adContainerView.setBackgroundResource(R.drawable.home_btn_bg_dark);
            rootView.findViewById(R.id.home_fm_container_funtion).setBackgroundResource(R.drawable.home_btn_bg_dark);
            rootView.findViewById(R.id.jy_passbox).setBackgroundResource(R.drawable.home_btn_bg_dark);
        }else {
            rootView.findViewById(R.id.home_fm_btn_songs).setBackgroundResource(R.drawable.home_btn_bg);
            rootView.findViewById(R.id.home_fm_btn_search).setBackgroundResource(R.drawable.home_btn_bg);
            rootView.findViewById(R.id.home_fm_btn_downloadedlist).setBackgroundResource(R.drawable.home_btn_bg);
            adContainerView.setBackgroundResource(R.drawable.home_btn_bg);
            rootView.findViewById(R.id.home_fm_container_funtion).setBackgroundResource(R.drawable.home_btn_bg);
            rootView.findViewById(R.id.jy_passbox).setBackgroundResource(R.drawable.home_btn_bg);
        }


        // The card stays hidden until an ad loads, so a failed first load leaves it hidden.
        // INVISIBLE still reserves its layout space.
        adContainerView.setVisibility(View.INVISIBLE);

        handler = new Handler(Looper.getMainLooper());

        // First count task. onStart runs right after view creation and calls reloadData, which
        // cancels this task and starts another.
        updateDataTask = new UpdateDataTask(getActivity(), rootView);
        updateDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (updateDataTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so a late result never writes into the
            // torn-down view.
            updateDataTask.cancel(true);
        }
        // The ad bound to this view goes with it; onResume loads a new one for the next view.
        if (curAdInfo != null) {
            curAdInfo.unregisterView();
            curAdInfo.destoryAd();
            curAdInfo = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ateKey = Helpers.getATEKey(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        reloadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAdData();
    }

    private void loadAdData() {
        // A new loader is built on every resume, so each return to this page requests an ad even
        // when one is already shown.
        FotoNativeAd nativeAd = new FotoNativeAd(getActivity());
        nativeAd.setAdLisener(new FotoNativeAd.FotoNativeAdLisener() {
            @Override
            public void onLoaded(FotoNativeInfo ad, FotoNativeAd.NativeType adtype) {
                jyLogUtil.i("AD", "onLoaded: load home page ad successed");
                // The previous ad is unregistered and destroyed before it is replaced, so only one
                // ad is bound to the container at a time.
                if (curAdInfo != null) {
                    curAdInfo.unregisterView();
                    curAdInfo.destoryAd();
                    curAdInfo = null;
                }
                curAdInfo = ad;

                // Posting keeps the view work on the main thread, whichever thread delivers
                // onLoaded. The runnable reads curAdInfo when it runs, so if a newer load has
                // replaced it by then, the newer ad is shown.
                handler.post(new Runnable() {
                    public void run() {
                        adContainerView.setVisibility(View.VISIBLE);
                        curAdInfo.registerViewForInteraction(adContainerView);
                        adTitleView.setText(curAdInfo.title);
                        adContentView.setText(curAdInfo.detail);
                        adActionView.setText(curAdInfo.action);
                        // The icon falls back to the default drawable only on failure. The large
                        // image below also shows it while loading. resetViewBeforeLoading clears
                        // any previous ad's picture first.
                        ImageLoader.getInstance().displayImage(curAdInfo.iconUrl, adIconView, new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnFail(R.drawable.default_ad_image).resetViewBeforeLoading(true).build());
                        ImageLoader.getInstance().displayImage(curAdInfo.imageUrl, adImageView, new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnFail(R.drawable.default_ad_image).resetViewBeforeLoading(true).showImageOnLoading(R.drawable.default_ad_image).build());
                    }
                });
            }

            @Override
            public void onFailed(int errcode, FotoNativeAd.NativeType adtype) {
                // A failure is only logged: the card keeps its state, which is hidden if no ad has
                // loaded yet or the older ad otherwise.
                jyLogUtil.i("AD", "onFailed: load home page ad failed, code=" + errcode);
            }

            @Override
            public void onClicked(FotoNativeAd.NativeType adtype) {

            }
        });

        // The ad unit id is looked up by key in the GlobalData id map.
        nativeAd.loadAd(GlobalData.instance().getAdIdFromIdsMap("FBID_MAIN_HOME_AD_ID"), FotoNativeAd.NativeType.FACEBOOK);
        jyLogUtil.i("AD", "loadAdData: start load home page ad");
    }

    @Override
    public void onClick(View v) {
        // Album is the fallback, reached only by an id that matches no case; every registered
        // button has its own case. The final cast requires the host activity to be a MainActivity.
        MainActivity.JumpPageType type = MainActivity.JumpPageType.jpt_album;
        switch (v.getId()) {
            // Search is the only navigation button that sends no usage report.
            case R.id.home_fm_btn_search:
                type = MainActivity.JumpPageType.jpt_search;
                break;
            case R.id.home_fm_btn_downloadedlist:
                type = MainActivity.JumpPageType.jpt_downloadedlist;
                jyReportUtil.report(jyReportUtil.ReportStyle.home_my_history, pageName);
                break;
            case R.id.home_fm_btn_songs:
                type = MainActivity.JumpPageType.jpt_songs;
                jyReportUtil.report(jyReportUtil.ReportStyle.home_all_video, pageName);
                break;
            // The two companion-app buttons return early, so they never reach jumpToPage.
            case R.id.home_fm_btn_ad_app_video:
            {
                jyReportUtil.report(jyReportUtil.ReportStyle.home_face_swap, pageName);
                startAdApp(1);
            }
            return;
            case R.id.home_fm_btn_ad_app_convert:
            {
                jyReportUtil.report(jyReportUtil.ReportStyle.home_kuvi, pageName);
                startAdApp(0);
            }
            return;
            case R.id.jy_passbox:
            {
                type = MainActivity.JumpPageType.jpt_security;
                jyReportUtil.report(jyReportUtil.ReportStyle.home_safe_box, pageName);
            }
            break;
        }

        ((MainActivity) getActivity()).jumpToPage(type);
    }

    private void startAdApp(int index) {
        String packageName;
        String linkUrl;

        // Only 0 picks the first app. Any other index picks the second, so startAdApp(1) and
        // startAdApp(7) behave the same.
        if(index == 0){
            packageName = "com.brinedor.videoeditor";
            linkUrl = "https://ad.apps.fm/abqQxL4Odo6Y4Nqbbct2uq5px440Px0vtrw1ww5B54xOo5hN7oifMFJV1CrIlUKXdU5Uz9hIOeq0_etVct5pT5DSlasxBdIu1TK-H1TZopdA7mjnA7V6THnCSaf52pzr";
        }
        else{
            packageName = "com.brinedor.faceswap.c403";
            linkUrl = "https://ad.apps.fm/nQBBxWRXjTZbYhSNu7GPdK5px440Px0vtrw1ww5B54z3Z92p6AKZhkL6rWI2aD_pQ9ZmRuKPSTuPTkn2DqhXJv7HawEfgeVsPR3VrAl4ROkQeJw1srgl61yWx7-5qbDo";
        }

        // An installed app is started from its launch intent. Otherwise the link is opened with
        // ACTION_VIEW. NEW_TASK is added in both paths.
        if (TCommUtil.isInstalled(context, packageName)) {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } else {
            // If nothing can handle the link, the exception is printed and the click has no
            // visible effect.
            try{
                Uri uri = Uri.parse(linkUrl);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(viewIntent);
            }
            catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    public void reloadData() {
        // Skipped before onCreate has set context. Otherwise any running task is cancelled and a
        // fresh one is started.
        if (context != null) {
            if (updateDataTask != null) {
                updateDataTask.cancel(true);
                updateDataTask = null;
            }
            // Passes the fragment's current rootView, so the results land in the view that exists
            // now.
            updateDataTask = new UpdateDataTask(getActivity(), rootView);
            updateDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Counts stored items on a pool thread, then fills two count labels on the main thread.
     */
    class UpdateDataTask extends AsyncTask<String, Integer, int[]> {
        private View rootView = null;
        private Context context = null;

        public UpdateDataTask(Context context, View rootView) {
            this.context = context;
            this.rootView = rootView;
        }

        @Override
        protected int[] doInBackground(String... params) {
            // Slot layout: 0 holds all videos, 5 downloaded, 6 downloading and 7 history entries.
            // Slots 1 to 4 stay zero. Only slots 0 and 7 are displayed.
            int[] countArr = {0, 0, 0, 0, 0, 0, 0, 0};

            // One try covers every lookup, so an exception stops the remaining lookups but keeps
            // the slots already filled. For example, if getAllVideo throws after a history of 4,
            // slot 7 is 4 and slot 0 stays 0.
            try {
                // A null history leaves slot 7 at zero.
                if (VideoUtils.getHistory(context) != null) {
                    countArr[7] = VideoUtils.getHistory(context).size();
                }
                countArr[6] = DownloadManager.getInstance(context).getDownloadingList().size();
                countArr[5] = DownloadManager.getInstance(context).getDownloadedList().size();

                countArr[0] = VideoUtils.getAllVideo(context).size();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return countArr;
        }

        @Override
        protected void onPostExecute(int[] result) {
            // Each count is formatted through the video_uinit string. The songs label receives the
            // total video count from slot 0, and the videos label receives the history count from
            // slot 7.
            if (result != null && result.length >= 5) {
                ((TextView) rootView.findViewById(R.id.home_fm_count_songs)).setText(String.format(getString(R.string.video_uinit), result[0]));
                ((TextView) rootView.findViewById(R.id.home_fm_count_videos)).setText(String.format(getString(R.string.video_uinit), result[7]));
            }
        }
    }
}
