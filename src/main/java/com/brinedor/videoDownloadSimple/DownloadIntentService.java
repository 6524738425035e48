package com.brinedor.videoDownloadSimple;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DownloadIntentService extends IntentService {
    /**
     * The action and extra keys must match between startActionDownlaod and onHandleIntent. Intents
     * with any other action are ignored.
     */
    private static final String ACTION_DOWNLOAD = "com.brinedor.mp3download.action.download";

    private static final String EXTRA_MUSIC_ID = "com.brinedor.mp3download.extra.mid";
    private static final String EXTRA_MUSIC_TITLE = "com.brinedor.mp3download.extra.music_title";
    private static final String EXTRA_MUSIC_URL = "com.brinedor.mp3download.extra.download_url";
    private static final String TAG = "DownloadIntentService";

    private NotificationManager notificationManager = null;

    /**
     * IntentService uses this name for its worker thread.
     */
    public DownloadIntentService() {
        super("DownloadIntentService");
    }

    @Override
    public void onCreate() {
        // Fetched once per service instance, before the base class starts its worker.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        super.onCreate();
    }


    /**
     * Starts this service to perform the download action with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionDownlaod(Context context, String mid, String title, String url) {
        Intent intent = new Intent(context, DownloadIntentService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_MUSIC_ID, mid);
        intent.putExtra(EXTRA_MUSIC_TITLE, title);
        intent.putExtra(EXTRA_MUSIC_URL, url);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD.equals(action)) {
                final String mid = intent.getStringExtra(EXTRA_MUSIC_ID);
                final String title = intent.getStringExtra(EXTRA_MUSIC_TITLE);
                // Each extra is null when the sender did not set it, and is passed on as null.
                final String url = intent.getStringExtra(EXTRA_MUSIC_URL);
                handleActionDownload(mid, title, url);
            }
        }
    }

    /**
     * Handle the download action in the provided background thread with the provided
     * parameters.
     */
    private void handleActionDownload(String mid, String title, String url) {
    }

    //更新進度
    private void updateProgress(String title, int progress){
        notificationManager.getActiveNotifications();

    }
}
