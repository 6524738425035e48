/*
 * Tracks music downloads: it starts them through DownloadUtil, keeps their state in two in-memory
 * lists and in DBHelper, and passes each state change on to registered MusicDownloadListener
 * objects. A request enters through downloadMusic, which either hands the URL straight to
 * downloadMp3DataByInfo or first asks a conversion service for the real URL. Pause, resume,
 * progress, completion and failure then come back through the DownloadUtil callbacks, keyed by
 * download id, and go through the doListener helpers, which set the status and persist it.
 * Finished audio files are handed to the media scanner, which records the media id and adds the
 * song to a playlist.
 */
package com.brinedor.videoDownloadSimple;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.brinedor.commonlibrary.util.CommUtil;
import com.brinedor.commonlibrary.util.DownloadUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brinedor.jsonparse.JSONUtils;
import com.brinedor.util.FileTraversalManager;
import com.brinedor.util.GlobalData;
import com.brinedor.util.NetUrlConstants;
import com.brinedor.videoDownloadSimple.MusicModel.MusicDownloadStatus;
import com.brinedor.videoplayer.R;
import com.zallalor.timber.MusicPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Usually reached through getInstance. It listens to DownloadUtil by download id, and it also
 * implements MusicDownloadListener itself, where those callbacks add progress notification
 * handling around the same doListener helpers.
 */
public class DownloadManager implements MusicDownloadListener,
		DownloadUtil.DownloadStateLisrener {

	private static final String TAG = "DownloadManager";

	/**
	 * TARGET_DIR goes to DownloadUtil as the destination, and CACHE_DIR is the absolute path of
	 * that same public directory. That way the file name chosen here and the path saved in
	 * nativeFileUrl point at the same place.
	 */
	private static final String TARGET_DIR = Environment.DIRECTORY_MUSIC;

	private static final String CACHE_DIR = Environment
			.getExternalStoragePublicDirectory(TARGET_DIR).getAbsolutePath();

	public static final String MUSIC_CACHE_DIR = CACHE_DIR;

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static DownloadManager instance = null;

	private DownloadUtil downloadUtil = null;
	private Context context = null;

	private Handler handler = null;

	/**
	 * Maps a download URL to its notification id. sendNotification writes it, and
	 * updateNotification and cancelNotification read it, so models with the same URL share one
	 * entry.
	 */
	private Map<String, Integer> notificationMap = new HashMap<>();

	private NotificationManager notificationManager = null;
	private NotificationCompat.Builder notificationBuilder = null;

	private List<MusicDownloadListener> listeners = new ArrayList<MusicDownloadListener>();

	/**
	 * Next notification id. It is read before being incremented, so the first notification gets id
	 * 0.
	 */
	private int baseId = 0;

	/**
	 * downloadingList holds models that are running, paused, suspended or failed. downloadedList
	 * holds finished ones. Every contains and remove here depends on MusicModel's equality.
	 */
	private ArrayList<MusicModel> downloadingList = new ArrayList<MusicModel>();
	private ArrayList<MusicModel> downloadedList = new ArrayList<MusicModel>();
	private DBHelper dbHelper = null;

	/**
	 * Spinner shown while an isBTDownload request waits. endWait sets it back to null.
	 */
	private ProgressDialog mWaitDlg = null;

	/**
	 * Only the first caller's context is used. Contexts passed on later calls are ignored once the
	 * instance exists.
	 */
	public static DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}

	/**
	 * Rejects a null context. It registers itself with DownloadUtil so the onPaused/onCompleted
	 * family of callbacks reaches it. recoveryDownloadInfo runs last because it needs dbHelper and
	 * downloadUtil to be set already.
	 */
	public DownloadManager(Context context) {
		if (context == null) {
			throw new NullPointerException(
					"context of DownloadManager cannot be null");
		}
		dbHelper = DBHelper.getInstance(context);
		this.context = context;

		handler = new Handler(context.getMainLooper());

		try {
			downloadUtil = DownloadUtil.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		downloadUtil.addDownloadStateLisrener(this);

		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(context);

		recoveryDownloadInfo();
	}

	/**
	 * Returns -1 when music is null or no notification was registered for its URL. Callers act
	 * only on ids that are zero or more.
	 */
	private int findNotification(MusicModel music) {
		int id = -1;
		if (music != null) {
			Integer i = this.notificationMap.get(music.getDownloadUrl());
			if (i != null) {
				id = i;
			}
		}
		return id;
	}

	/**
	 * Reuses the single shared builder, so each call sets every field it needs again. For example,
	 * percent 42 gives the text "download complete 42%" and a bar at 42 of 100.
	 */
	private Notification buildNotification(MusicModel music, int percent) {

		Intent i = new Intent(context, SearchActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, 0);

		notificationBuilder.setContentTitle(music.getTitle())
				.setContentText(String.format("download complete %d%%", percent))
				.setSmallIcon(R.drawable.logo)
				.setProgress(100, percent, false).setContentIntent(pIntent)
				.setAutoCancel(false);
		return notificationBuilder.build();
	}

	/**
	 * Preparing variant: an indeterminate bar with no percentage.
	 */
	private Notification buildNotification(MusicModel music) {

		Intent i = new Intent(context, SearchActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, 0);

		notificationBuilder.setContentTitle(music.getTitle())
				.setContentText("download prepare").setSmallIcon(R.drawable.logo)
				.setProgress(0, 0, true).setContentIntent(pIntent)
				.setAutoCancel(false);
		return notificationBuilder.build();
	}

	/**
	 * Null is ignored. Duplicates are not checked, so a listener added twice receives each event
	 * twice.
	 */
	public void addDownloadManagerListener(
			MusicDownloadListener downloadManagerListener) {
		if (downloadManagerListener != null) {
			listeners.add(downloadManagerListener);
		}
	}

	public void removeDownloadManagerListener(
			MusicDownloadListener downloadManagerListener) {
		if (downloadManagerListener != null) {
			listeners.remove(downloadManagerListener);
		}
	}

	/**
	 * Checks run in this order: the wifi-only setting, an existing entry in downloadingList, then
	 * a URL containing "youtube" in any letter case. Each shows a toast and returns false. A true
	 * result only means the request was accepted. On the redirect path, true is returned before
	 * the conversion request has answered.
	 */
	public boolean downloadMusic(final MusicModel music, final Context myCtx) {

		boolean rst = false;
		boolean isCreateDir;

		// The stored manager context is used for the setting and network checks, while toasts use
		// the caller's myCtx.
		if (GlobalData.isWifiDownloadOnly(context) && !CommUtil.isWifiNet(context)) {
			rst = false;
			Toast.makeText(myCtx, myCtx.getString(R.string.tip_not_wifi),
					Toast.LENGTH_SHORT).show();
		} else if (downloadingList.contains(music)) {
			rst = false;

			Toast.makeText(myCtx, myCtx.getString(R.string.tip_already_download),
					Toast.LENGTH_SHORT).show();

		} else if (music.getDownloadUrl().toLowerCase().contains("youtube")) {
			rst = false;

			Toast.makeText(myCtx,
					myCtx.getString(R.string.download_youtube_url_warning), Toast.LENGTH_SHORT).show();
		} else {
			File fileDir = new File(MUSIC_CACHE_DIR);

			// If the Music directory cannot be created, the method returns false before the model
			// is added to any list.
			if (!fileDir.exists()) {
				isCreateDir = fileDir.mkdirs();
				if (!isCreateDir) {
					Toast.makeText(myCtx, myCtx.getString(R.string.tip_fail_to_make_dir),
							Toast.LENGTH_SHORT).show();
					return false;
				}
			}

			// The model is added before the download starts, so a second call for it hits the
			// duplicate check. Each failure branch below removes it again.
			downloadingList.add(music);

			if (!music.isBTDownload()) {
				if (!music.isNeedRedirect()) {

					if (downloadMp3DataByInfo(music)) {
						String messageText = myCtx
								.getString(R.string.tip_add_to_download);
						Toast.makeText(myCtx, messageText, Toast.LENGTH_SHORT)
								.show();
						doListenerDownloadStart(music);
					} else {

						Toast.makeText(myCtx, myCtx
								.getString(R.string.tip_do_download_failed), Toast.LENGTH_SHORT)
								.show();
						downloadingList.remove(music);
						// Listeners are told about the failure with an empty error string.
						for (MusicDownloadListener listener : listeners) {
							listener.downloadFailed(music, "");
						}

						return false;
					}

				} else {
					// Redirect path: the model's id and URL are posted to the conversion endpoint.
					// The URL in the first element of the reply's data array replaces the model's
					// download URL before the download starts.
					RequestParams params = new RequestParams();
					params.put("id", music.getMid());
					params.put("url", music.getDownloadUrl());
					AsyncHttpClient client = new AsyncHttpClient();
					client.post(NetUrlConstants.CONVERT_MUSIC_DOWNLOAD_URL,
							params, new JsonHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers,
										org.json.JSONObject response) {
									super.onSuccess(statusCode, headers,
											response);
									try {
										if (statusCode == 200
												&& response != null) {
											JSONArray arrayData = JSONUtils
													.getJSONArray(response,
															"data", null);
											if (arrayData != null
													&& arrayData.length() > 0) {
												JSONObject item = JSONUtils
														.getJsonArrayItem(
																arrayData, 0);
												String url = JSONUtils
														.getString(item, "url",
																"");
												// Overwriting the URL also changes the key used by
												// notificationMap and by the DB removal calls for
												// this model.
												music.setDownloadUrl(url);

												Log.v("DownloadManager",
														""
																+ music.getDownloadUrl());

												if (downloadMp3DataByInfo(music)) {
													String messageText = myCtx
															.getString(R.string.tip_add_to_download);
													Toast.makeText(myCtx,
															messageText,
															Toast.LENGTH_SHORT)
															.show();

													doListenerDownloadStart(music);

												} else {

													Toast.makeText(
															myCtx,
															myCtx
																	.getString(R.string.tip_do_download_failed),
															Toast.LENGTH_SHORT)
															.show();
													downloadingList
															.remove(music);
													for (MusicDownloadListener listener : listeners) {
														listener.downloadFailed(
																music, "");
													}

												}
											} else {
												Toast.makeText(
														myCtx,
														myCtx.getString(R.string.tip_get_download_url_failed),
														Toast.LENGTH_SHORT)
														.show();
												downloadingList.remove(music);
												for (MusicDownloadListener listener : listeners) {
													listener.downloadFailed(
															music, "");
												}

											}
										}
									} catch (Exception e) {
										// Any exception while reading the reply or starting the
										// download is reported the same way as a missing URL.
										Toast.makeText(myCtx, myCtx
												.getString(R.string.tip_get_download_url_failed),
												Toast.LENGTH_SHORT).show();
										downloadingList.remove(music);
										for (MusicDownloadListener listener : listeners) {
											listener.downloadFailed(music, "");
										}
										e.printStackTrace();
									}
								}

								// The library reports failures through two overloads, one for a
								// string body and one for a JSON array. Both do the same cleanup.
								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										String responseString, Throwable cause) {
									super.onFailure(statusCode, headers,
											responseString, cause);
									Toast.makeText(myCtx, myCtx
											.getString(R.string.tip_get_download_url_failed),
											Toast.LENGTH_SHORT).show();
									downloadingList.remove(music);
									for (MusicDownloadListener listener : listeners) {
										listener.downloadFailed(music, "");
									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONArray errorResponse) {
									super.onFailure(statusCode, headers,
											throwable, errorResponse);
									Toast.makeText(myCtx, myCtx
											.getString(R.string.tip_get_download_url_failed),
											Toast.LENGTH_SHORT).show();
									downloadingList.remove(music);
									for (MusicDownloadListener listener : listeners) {
										listener.downloadFailed(music, "");
									}
								}
							});

				}

			} else {

				// isBTDownload path: only a cancellable wait dialog is shown. Dismissing it runs
				// WaitCancelListener, which removes the model and reports failure.
				WaitCancelListener cancelListener = new WaitCancelListener(
						music);
				showWait(myCtx, cancelListener);

			}

			// Reached both when the download has started and when the redirect request is still
			// pending.
			rst = true;
		}
		return rst;
	}

	/**
	 * The message and dismiss listener are set again on each call, so the newest listener replaces
	 * any earlier one.
	 */
	private void showWait(Context ctx, DialogInterface.OnDismissListener cancelListener) {
		/*
		 * instance the dialog
		 */
		if (mWaitDlg == null) {
			// The dialog is created once and bound to the first context passed in. Later calls
			// reuse it until endWait clears it.
			mWaitDlg = new ProgressDialog(ctx);
			mWaitDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		/*
		 * set the content
		 */
		mWaitDlg.setMessage("Wait for finding bt file...");
		mWaitDlg.setIndeterminate(false);
		mWaitDlg.setCancelable(true);
		mWaitDlg.setOnDismissListener(cancelListener);
		mWaitDlg.show();
	}

	/**
	 * Posts to the main thread, so it can be called from any thread. The dismiss listener is
	 * detached before dismiss so that ending the wait normally does not run WaitCancelListener's
	 * failure reporting.
	 */
	private void endWait() {
		new Handler(context.getMainLooper()).post(new Runnable() {

			public void run() {
				if (mWaitDlg != null && mWaitDlg.isShowing()) {
					mWaitDlg.setOnDismissListener(null);
					mWaitDlg.dismiss();
					mWaitDlg = null;
				}
			}
		});
	}

	/**
	 * Builds a unique file name, then asks DownloadUtil to start the download. A negative id
	 * returns false. On success it logs the start event, marks the model DOWNLOADING, stores its
	 * local path and persists it.
	 */
	public boolean downloadMp3DataByInfo(MusicModel music) {

		String strTitle = music.getTitle();
		// Removes the listed ASCII and full-width punctuation from the title. Other characters,
		// spaces included, stay.
		final String reg = "[`~!@#$%^&*|{}:;,\\[\\]<>/?！￥…—【】‘；：”“’。，、？]";
		if (strTitle != null && strTitle.length() > 0) {
			strTitle = music.getTitle().replaceAll(reg, "");
		} else {
			strTitle = "";
		}

		String fileName;
		// A cleaned title that already looks like a media file name is used as it is. Otherwise
		// the name is title_mid plus the mime type, or mp3 when there is none. For example, title
		// "Song: One" with mid 123 and no mime type gives "Song One_123.mp3".
		if (FileTraversalManager.isMediaType(strTitle)) {
			fileName = strTitle;
		} else {
			String mimeType = music.getMusicMimeType();
			if (mimeType != null && mimeType.length() > 0) {
				fileName = String.format("%s_%s.%s", strTitle,
						music.getMid(), mimeType);
			} else {
				fileName = String.format("%s_%s.mp3", strTitle,
						music.getMid());
			}
		}

		// 检测有没有重复的值
		int dotIndex = fileName.lastIndexOf(".");
		// Only names with a dot after the first character are checked for uniqueness. "Song
		// One_123.mp3" splits into "Song One_123" and ".mp3".
		if (dotIndex > 0) {
			String title = fileName.substring(0, dotIndex);
			String format = fileName.substring(dotIndex);
			fileName = getValidFileName(MUSIC_CACHE_DIR, title, format, 0);
		}

		// downloadId is stored on the model even when it is negative.
		music.downloadId = downloadUtil.download(music.getTitle(),
				music.getSinger(), music.getDownloadUrl(), TARGET_DIR,
				fileName);
		if (music.downloadId < 0) {
			return false;
		}

		// The analytics event is logged on both Flurry and Answers, and only after a successful
		// start.
		Map<String,String> param = new HashMap<String, String>();
		param.put("MEDIA","下载开始");
		FlurryAgent.logEvent("下载页->MEDIA下载", param);

		Answers.getInstance().logCustom(new CustomEvent("下载页->MEDIA下载").putCustomAttribute("名称","下载开始"));
		music.setStatus(MusicDownloadStatus.DOWNLOADING);
		// The path is recorded at start, before any bytes exist. It matches the TARGET_DIR
		// location that DownloadUtil writes to.
		music.setNativeFileUrl(MUSIC_CACHE_DIR + "/" + fileName);
		saveDownloadState(music);

		return true;
	}

	/**
	 * Probes the directory recursively until a name is free. Suffixes 0 and 1 both add no index,
	 * so the first numbered name is "(2)". For example, if "a.mp3" exists, the calls check "a.mp3"
	 * twice and then return "a(2).mp3" when that is free.
	 */
	private String getValidFileName(String parentDir, String title,
			String format, final int suffix) {
		String filename;

		String indexStr = "";
		if (suffix > 1) {
			indexStr = String.format("(%d)", suffix);
		}

		if ((new File(parentDir + "/" + title + indexStr + format)).exists()) {
			// 如果存在相同文件名 就增加一个序号
			filename = getValidFileName(parentDir, title, format, suffix + 1);
		} else {
			filename = title + indexStr + format;
		}

		return filename;
	}

	/**
	 * Works only for models in downloadingList that are not isBTDownload. Status is saved only if
	 * DownloadUtil reports success. Listeners are not notified here; the onPaused callback does
	 * that.
	 */
	public boolean pauseDownload(MusicModel music) {
		boolean rst = false;
		if (downloadingList.contains(music)) {
			if (!music.isBTDownload()) {
				if (downloadUtil.pauseDownload(music.downloadId)) {
					rst = true;

					music.setStatus(MusicDownloadStatus.SUSPEND);
					saveDownloadState(music);
				}
			}

		}
		return rst;
	}

	/**
	 * Follows the same wifi-only rule as downloadMusic, but returns false without a toast.
	 */
	public boolean resumeDownload(MusicModel music) {
		boolean rst = false;
		if (GlobalData.isWifiDownloadOnly(context)
				&& !CommUtil.isWifiNet(context)) {
			rst = false;
		} else if (downloadingList.contains(music)) {
			if (!music.isBTDownload()) {

				if (downloadUtil.resumeDownload(music.downloadId)) {
					rst = true;

					music.setStatus(MusicDownloadStatus.DOWNLOADING);
					saveDownloadState(music);
				}
			}

		}
		return rst;
	}

	/**
	 * On success listeners receive downloadFinished; there is no separate removal event. For
	 * normal downloads the DB row is removed only when DownloadUtil removal succeeds. The
	 * isBTDownload branch always succeeds.
	 */
	public boolean removeDownload(MusicModel music) {

		boolean rst = false;

		if (!downloadingList.contains(music)) {
			rst = false;
		} else if (!music.isBTDownload()) {

			rst = downloadUtil.removeDownload(music.downloadId);

			if (rst) {
				downloadingList.remove(music);
				for (MusicDownloadListener listener : listeners) {
					listener.downloadFinished(music);
				}
				dbHelper.removeMusicByDownloadurl(music.getDownloadUrl());
			}
		} else {

			dbHelper.removeMusicByDownloadurl(music.getDownloadUrl());
			downloadingList.remove(music);
			for (MusicDownloadListener listener : listeners) {
				listener.downloadFinished(music);
			}
			rst = true;
		}
		return rst;
	}

	@Override
	public void downloadStart(MusicModel info) {
		doListenerDownloadStart(info);
	}

	@Override
	public void downloadPause(MusicModel info) {
		doListenerDownloadPause(info);
	}

	@Override
	public void downloadFinished(MusicModel info) {
		// The notification is cancelled before listeners run. The mapping is then gone, so later
		// progress for this URL will not bring it back.
		cancelNotification(info);
		doListenerDownloadFinished(info);
	}

	@Override
	public void downloadProgress(MusicModel info, float progress,
			int bytesWritten, int totalSize, float kbps) {
		// Progress runs from 0.0 to 1.0 and the cast truncates, so 0.425 becomes 42. Nothing is
		// shown unless sendNotification registered an id for this URL.
		updateNotification(info, (int) (100 * progress));
		doListenerDownloadProgress(info, progress, bytesWritten, totalSize,
				kbps);
	}

	@Override
	public void downloadFailed(MusicModel info, String error) {
		cancelNotification(info);
		doListenerDownloadFailed(info);
	}

	/**
	 * True only when the model is in neither list.
	 */
	public boolean isMusicNeedDownload(MusicModel music) {

		boolean rst;
		if (downloadingList.contains(music) || downloadedList.contains(music)) {
			rst = true;
		} else {
			rst = false;
		}
		return !rst;

	}

	/**
	 * Returns the live list fields, so changes callers make alter the manager's state.
	 */
	public ArrayList<MusicModel> getDownloadingList() {
		return downloadingList;
	}

	public ArrayList<MusicModel> getDownloadedList() {
		return downloadedList;
	}

	/**
	 * Takes a fresh id and maps the model's URL to it, replacing any earlier mapping for that URL.
	 */
	private void sendNotification(MusicModel music) {

		int id = this.baseId++;

		Log.i(TAG, "sendNotification: id = " + id);

		Notification notification = buildNotification(music);

		this.notificationMap.put(music.getDownloadUrl(), id);

		notificationManager.notify(id, notification);
	}

	private void updateNotification(MusicModel music, int percent) {

		int id = findNotification(music);

		if (id >= 0) {
			Log.i(TAG, "updateNotification: id=" + id);

			Notification notification = buildNotification(music, percent);
			notificationManager.notify(id, notification);
		}
	}

	private void cancelNotification(MusicModel music) {
		int id = findNotification(music);

		if (id >= 0) {
			Log.i(TAG, "cancelNotification: id=" + id);

			notificationManager.cancel(id);

			// Removing the mapping makes any later update or cancel for this URL do nothing.
			notificationMap.remove(music.getDownloadUrl());
		}
	}

	/**
	 * Searches downloadingList only. Models already moved to downloadedList return null, so
	 * callers ignore late callbacks for them.
	 */
	private MusicModel findMusicByDownloadId(long downloadId) {

		MusicModel music = null;

		for (MusicModel m : downloadingList) {
			if (m.downloadId == downloadId) {
				music = m;
				break;
			}
		}

		return music;
	}

	@Override
	public void onPaused(long downloadId) {
		MusicModel music = findMusicByDownloadId(downloadId);

		if (music != null) {
			doListenerDownloadPause(music);
		}
	}

	@Override
	public void onResumed(long downloadId) {
		MusicModel music = findMusicByDownloadId(downloadId);

		if (music != null) {
			doListenerDownloadStart(music);
		}
	}

	/**
	 * The success analytics event is logged even when no model matches the id.
	 */
	@Override
	public void onCompleted(long downloadId) {
		MusicModel music = findMusicByDownloadId(downloadId);

		if (music != null) {
			doListenerDownloadFinished(music);
		}

		Map<String,String> param = new HashMap<String, String>();
		param.put("MEDIA","下载成功");
		FlurryAgent.logEvent("下载页->MEDIA下载", param);

		Answers.getInstance().logCustom(new CustomEvent("下载页->MEDIA下载").putCustomAttribute("名称","下载成功"));
	}

	@Override
	public void onFailed(long downloadId) {
		MusicModel music = findMusicByDownloadId(downloadId);

		if (music != null) {
			doListenerDownloadFailed(music);
		}

		Map<String,String> param = new HashMap<String, String>();
		param.put("MEDIA","下载失败");
		FlurryAgent.logEvent("下载页->MEDIA下载", param);

		Answers.getInstance().logCustom(new CustomEvent("下载页->MEDIA下载").putCustomAttribute("名称","下载失败"));
	}

	@Override
	public void onProgressUpdate(
			long downloadId,
			int downloadSize,
			int totalSize,
			float speed_kbps) {
		MusicModel music = findMusicByDownloadId(downloadId);

		if (music != null) {
			// Float division: 512 of 2048 gives 0.25. A totalSize of zero gives infinity or NaN
			// instead of throwing. This path updates listeners but not the notification.
			float progress = (downloadSize * 1.0f) / totalSize;
			doListenerDownloadProgress(
					music,
					progress,
					downloadSize,
					totalSize,
					speed_kbps);
		}
	}

	/**
	 * Each doListener helper sets the status, persists it through saveDownloadState, then notifies
	 * listeners in the order they were added.
	 */
	private void doListenerDownloadPause(MusicModel info) {
		info.setStatus(MusicDownloadStatus.SUSPEND);
		saveDownloadState(info);
		for (MusicDownloadListener listener : listeners) {
			listener.downloadPause(info);
		}
	}

	private void doListenerDownloadStart(MusicModel info) {
		info.setStatus(MusicDownloadStatus.DOWNLOADING);
		saveDownloadState(info);
		for (MusicDownloadListener listener : listeners) {
			listener.downloadStart(info);
		}
	}

	/**
	 * Resets the model to NORMAL but reports it through downloadStart.
	 */
	private void doListenerDownloadStartFailed(MusicModel info) {
		info.setStatus(MusicDownloadStatus.NORMAL);
		saveDownloadState(info);
		for (MusicDownloadListener listener : listeners) {
			listener.downloadStart(info);
		}
	}

	/**
	 * Moves the model out of downloadingList and into downloadedList at most once. A repeated
	 * completion still notifies listeners but adds nothing.
	 */
	private void doListenerDownloadFinished(MusicModel info) {

		info.setStatus(MusicDownloadStatus.SUCCESS);
		saveDownloadState(info);
		downloadingList.remove(info);
		if (!downloadedList.contains(info)) {
			if (info.isBTDownload()) {
				String nativePath = info.getNativeFileUrl();
				final File file = new File(nativePath);
				// An empty path or a non-directory is treated as a single file. A directory is
				// walked on a new thread instead. There, each file becomes a new MusicModel with
				// only its path and title set, and that model is scanned and added to
				// downloadedList. The original model is not added in that branch.
				if (nativePath.isEmpty() || !file.isDirectory()) {
					addMusicToMediaStore(info);
					downloadedList.add(info);
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							ArrayList<File> list = FileTraversalManager
									.getListFiles(file);
							for (File tempFile : list) {
								MusicModel tempMusic = new MusicModel();
								tempMusic.setNativeFileUrl(tempFile
										.getAbsolutePath());
								tempMusic.setTitle(tempFile.getName());
								addMusicToMediaStore(tempMusic);
								downloadedList.add(tempMusic);
							}
						}
					}).start();
				}
			} else {
				addMusicToMediaStore(info);
				downloadedList.add(info);
			}
		}
		for (MusicDownloadListener listener : listeners) {
			listener.downloadFinished(info);
		}
	}

	private void addMusicToMediaStore(MusicModel info) {
		// Only files the traversal helper recognises as audio are handed to the media scanner.
		if (!FileTraversalManager.isAudioMediaType(info.getNativeFileUrl())) {
			return;
		}
		// No reference is kept here. The scan goes on through the callbacks that the constructor
		// registers.
		new SingleMediaScanner(context, info);
	}

	/**
	 * Order of calls: the constructor connects; onMediaScannerConnected starts the scan, which can
	 * only begin once connected; onScanCompleted disconnects, stores the media id as mid, updates
	 * the DB row and adds the song to the download playlist.
	 */
	public class SingleMediaScanner implements
			MediaScannerConnection.MediaScannerConnectionClient {
		/**
		 * 资源扫描类
		 */
		private MediaScannerConnection mScannerConnection;
		/**
		 * 上下文
		 */
		private Context mContext;
		/**
		 * extra每首歌曲的模型
		 */
		private MusicModel musicModel;
		/**
		 * 我的下载播放列表名称
		 */
		public static final String MUSICDOWNLOADPLAYLISTNAME = "MyDownload";

		public SingleMediaScanner(Context context, MusicModel musicModel) {
			this.mContext = context;
			this.musicModel = musicModel;
			mScannerConnection = new MediaScannerConnection(context, this);
			mScannerConnection.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			// A null mime type lets the scanner work out the type from the file extension.
			mScannerConnection.scanFile(musicModel.getNativeFileUrl(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mScannerConnection.disconnect();
			if (uri != null) {
				// The last segment of the returned content URI is the numeric media row id, so a
				// URI ending in /57 sets mid to "57". A segment that is not a number throws here.
				long songId = Long.parseLong(uri.getLastPathSegment());
				musicModel.setMid(String.valueOf(songId));

				DBHelper.getInstance(mContext).updateMusic(musicModel);
				// 歌曲完成下载后创建播放存到我的下载列表里
				long[] songs = new long[1];
				songs[0] = songId;
				// Runs on every completed scan with the fixed playlist name. A result of -1 means
				// no playlist id was returned, and the song is not added.
				long playlistId = MusicPlayer
						.createPlaylist(mContext, MUSICDOWNLOADPLAYLISTNAME);
				if (playlistId != -1) {
					MusicPlayer.addToPlaylist(mContext, songs, playlistId);
				}

			}
		}
	}

	private void doListenerDownloadProgress(MusicModel info, float progress,
			int bytesWritten, int totalSize, float kbps) {
		// Unlike the other helpers, this one does not call saveDownloadState, so progress events
		// never write to the database.
		info.setStatus(MusicDownloadStatus.DOWNLOADING);
		for (MusicDownloadListener listener : listeners) {
			listener.downloadProgress(info, progress, bytesWritten, totalSize,
					kbps);
		}
	}

	private void doListenerDownloadFailed(MusicModel info) {
		info.setStatus(MusicDownloadStatus.FAILURE);
		saveDownloadState(info);
		for (MusicDownloadListener listener : listeners) {
			listener.downloadFailed(info, "");
		}
	}

	/**
	 * Replaces downloadedList with the DB cache, then sorts each unfinished row by the system
	 * download status that DownloadUtil reports. Successful rows go to downloaded; running,
	 * failed, paused and pending rows go to downloading, with pending shown as SUSPEND. Any other
	 * status leaves the model out of both lists. downloadingList is appended to, not replaced.
	 */
	public void recoveryDownloadInfo() {

		List<MusicModel> list = dbHelper.getNotCompleteList();
		downloadedList = dbHelper.getDBCacheList();
		for (MusicModel music : list) {
			if (!music.isBTDownload()) {
				int state = downloadUtil.queryDownloadStatus(music.downloadId);
				switch (state) {
				case android.app.DownloadManager.STATUS_SUCCESSFUL:
					music.setStatus(MusicDownloadStatus.SUCCESS);
					downloadedList.add(music);
					break;
				case android.app.DownloadManager.STATUS_RUNNING:
					music.setStatus(MusicDownloadStatus.DOWNLOADING);
					downloadingList.add(music);
					break;
				case android.app.DownloadManager.STATUS_FAILED:
					music.setStatus(MusicDownloadStatus.FAILURE);
					downloadingList.add(music);
					break;
				case android.app.DownloadManager.STATUS_PAUSED:
					music.setStatus(MusicDownloadStatus.SUSPEND);
					downloadingList.add(music);
					break;
				case android.app.DownloadManager.STATUS_PENDING:
					music.setStatus(MusicDownloadStatus.SUSPEND);
					downloadingList.add(music);
					break;
				default:
					break;
				}
			} else {
				// isBTDownload rows are not queried: they keep FAILURE, otherwise become SUSPEND,
				// and always go into downloadingList.
				if (music.getStatus() != MusicDownloadStatus.FAILURE)
					music.setStatus(MusicDownloadStatus.SUSPEND);
				downloadingList.add(music);
			}
		}
	}

	/**
	 * The single point where download state is written to DBHelper.
	 */
	private void saveDownloadState(MusicModel music) {
		dbHelper.saveDownloadMusic(music);
	}

	/**
	 * The DB row is removed only for normal downloads. The local file is deleted when its path is
	 * set and it exists, and the result of delete is not checked.
	 */
	public void removeCompleteMusic(MusicModel music) {
		downloadedList.remove(music);

		if (!music.isBTDownload()) {
			dbHelper.removeMusicByDownloadurl(music.getDownloadUrl());
		}
		if (!TextUtils.isEmpty(music.getNativeFileUrl())) {
			File file = new File(music.getNativeFileUrl());
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Runs when the wait dialog is dismissed by the user. It cancels the task if one was set, then
	 * removes the model and reports it as failed to listeners.
	 */
	class WaitCancelListener implements DialogInterface.OnDismissListener {

		private MusicModel music = null;
		private AsyncTask task = null;

		public WaitCancelListener(MusicModel music) {
			this.music = music;
		}

		public void setTask(AsyncTask task) {
			this.task = task;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (task != null) {
				task.cancel(true);
			}
			downloadingList.remove(music);
			for (MusicDownloadListener listener : listeners) {
				listener.downloadFailed(music, "");
			}
		}

	}

}
