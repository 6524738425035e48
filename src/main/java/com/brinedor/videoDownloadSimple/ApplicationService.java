/*
 * Runs as a started background service that watches the clipboard and turns copied links into a
 * short-lived floating tip and a notification. onCreate registers the clipboard listener, gets the
 * notification manager and prepares the overlay window once, and onDestroy unregisters the
 * listener. Each clip change goes through onPrimaryClipChanged. It drops copies made while this
 * app's own process is foreground, then requires a first clip item whose text is a web or magnet
 * link. The overlay view and its layout params are shared by every change, with one handler-posted
 * removal pending at a time. Each notification opens WebActivity with the copied text.
 */
package com.brinedor.videoDownloadSimple;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.brinedor.videoplayer.R;

public class ApplicationService extends Service implements ClipboardManager.OnPrimaryClipChangedListener {

    private static final String TAG = "ApplicationService";
    private ClipboardManager clipboardManager = null;
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;

    private WindowManager.LayoutParams wmParams = null;
    private WindowManager mWindowManager = null;
    private View mFloatLayout = null;
    /**
     * Created when the service object is constructed, so its runnables run on that thread's
     * looper. In this class it carries only the delayed tip removal.
     */
    private Handler mHandler = new Handler();

    public ApplicationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered: a bind request reaching here throws, so the service only works
        // when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate: ");
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // From here on the clipboard calls onPrimaryClipChanged for each new primary clip, until
        // onDestroy removes this listener.
        clipboardManager.addPrimaryClipChangedListener(this);

        notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);

        // Must run before any clip change, because showFloatView relies on mWindowManager and
        // mFloatLayout being set here.
        initFloatView();
    }

    @Override
    public void onDestroy() {
        // Without this removal the clipboard manager would keep calling back into a destroyed
        // service.
        clipboardManager.removePrimaryClipChangedListener(this);
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    /**
     * Only the first entry of the running-process list is inspected. When its importance is
     * foreground, its process name is taken as the package name. Otherwise packageName keeps its
     * empty default, which matches no package name, and topActivityName is always empty.
     */
    private TopActivityInfo getTopActivityInfo() {
        //获取ActivityManager
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        TopActivityInfo info = new TopActivityInfo();
        ActivityManager.RunningAppProcessInfo myProcess = manager.getRunningAppProcesses().get(0);
        if (myProcess != null) {
            if (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                info.packageName = myProcess.processName;
                info.topActivityName = "";
            }
        }

        return info;
    }

    @Override
    public void onPrimaryClipChanged() {
        Log.i(TAG, "onPrimaryClipChanged: clip data changed");

        TopActivityInfo topActivityInfo = getTopActivityInfo();
        // Copies made while this app's process is foreground are ignored, so copying a link inside
        // the app raises no tip and no notification.
        if (topActivityInfo.packageName.equalsIgnoreCase(getPackageName())) {
            Log.i(TAG, "onPrimaryClipChanged: top app package=" + topActivityInfo.packageName);
            return;
        }

        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() <= 0) {
            Log.i(TAG, "onPrimaryClipChanged: not found clip data");
            return;
        }

        // Only the first item is read. getText gives null for an item holding only a URI or an
        // intent, and the empty check below rejects it.
        CharSequence text = clipData.getItemAt(0).getText();
        if (TextUtils.isEmpty(text)) {
            Log.i(TAG, "onPrimaryClipChanged: clip data text is empty");
            return;
        }

        String url = text.toString();
        if (!isUrl(url)) {
            Log.i(TAG, "onPrimaryClipChanged: clip data text is not url");
            return;
        }

        // The tip needs the overlay permission, but the notification is sent either way.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED) {
            showFloatView(url);
        }
        sendNotification(url);
        Log.i(TAG, "onPrimaryClipChanged: start activity");
    }

    private void initFloatView() {
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        // 设置window type
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        // 设置图片格式，效果为背景透明
        wmParams.format = PixelFormat.RGBA_8888;
        // 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 调整悬浮窗口至顶部居中
        wmParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // 设置x、y初始值
        wmParams.x = 0;
        wmParams.y = 50;
        // 设置悬浮窗口长宽数据
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 窗口布局文件
        mFloatLayout = LayoutInflater.from(getApplication()).inflate(R.layout.float_tip_layout, null);
        // Measuring with UNSPECIFIED specs gives the view its natural size before it is ever added
        // to the window.
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    private void showFloatView(String url) {
        if (mWindowManager != null && mFloatLayout != null) {
            // 显示窗口
            TextView urlTextView = mFloatLayout.findViewById(R.id.clip_data_text);
            urlTextView.setText(url);

            // A tip still showing only takes the new url.
            if (mFloatLayout.getParent() == null) {
                mWindowManager.addView(mFloatLayout, wmParams);
            }
        }

        // Removal runs 3000 ms after the latest show; an earlier pending removal is dropped.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mWindowManager != null && mFloatLayout != null) {
                    mWindowManager.removeView(mFloatLayout);
                }
            }

        }, 3000);
    }


    private void sendNotification(final String url) {

        // The id is the current time in milliseconds modulo 100,000,000, so it always fits in an
        // int; for example 5,300,000,123 ms gives id 123. Two links copied in the same millisecond
        // get the same id, and the later notification replaces the earlier one.
        int requestCode = (int) (System.currentTimeMillis() % 100000000L);
        notificationManager.notify(requestCode, buildNotification(url, requestCode));
    }

    private Notification buildNotification(String url, int requestID) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("web_url", url);

        // The request code is the notification's id, so each notification keeps its own
        // PendingIntent and web_url.
        //flag表示创建的PendingIntent的类型，这里是启动Activity
        PendingIntent pIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder is shared by all notifications, so every field is set again before each
        // build. setAutoCancel removes the notification once it is tapped.
        notificationBuilder.setContentTitle(getString(com.andexert.library.R.string.app_name))
                .setContentText(url)
                .setSmallIcon(R.drawable.logo)
                .setContentIntent(pIntent)
                .setAutoCancel(true);

        return notificationBuilder.build();
    }

    private boolean isUrl(String url) {
        // Accepts http and https URLs through URLUtil.isNetworkUrl, or any text starting with
        // magnet. A bare host name with no scheme fails.
        return !TextUtils.isEmpty(url) && (URLUtil.isNetworkUrl(url) || url.startsWith("magnet"));
    }

    /**
     * Result holder for getTopActivityInfo. Both fields default to empty strings, so callers can
     * compare them without null checks.
     */
    public static class TopActivityInfo {
        public String packageName = "";
        public String topActivityName = "";
    }
}
