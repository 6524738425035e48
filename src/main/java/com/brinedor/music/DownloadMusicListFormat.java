/*
 * Fragment that lists running music downloads in a swipe-menu list and refreshes that list as the
 * shared download manager reports events. onAttach keeps the host activity, and init, called from
 * onCreateView, uses it to build the adapter and to register this fragment as a listener.
 * onDestroy removes that registration. Every callback schedules notifyDataSetChanged on the UI
 * thread, and a finished download also asks the host to update its local lists.
 */
package com.brinedor.music;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinedor.commonlibrary.swipemenulistview.SwipeMenuListView;
import com.brinedor.videoDownloadSimple.DownloadManager;
import com.brinedor.videoDownloadSimple.DownloadStateActivity;
import com.brinedor.videoDownloadSimple.DownloadingAdapter;
import com.brinedor.videoDownloadSimple.MusicDownloadListener;
import com.brinedor.videoDownloadSimple.MusicModel;
import com.brinedor.videoplayer.R;

public class DownloadMusicListFormat extends Fragment implements MusicDownloadListener {
	protected final static String ARG_INDEX = "index_music";
	private Activity mActivity;

	private SwipeMenuListView downloadingList = null;
	private DownloadingAdapter mDownloadingAdapter = null;
	private DownloadManager mManager = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_base_download, container, false);

		init(view);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	public static DownloadMusicListFormat newInstance() {
		DownloadMusicListFormat fragment = new DownloadMusicListFormat();
		Bundle args = new Bundle();
		args.putInt(ARG_INDEX, 0);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The one adapter acts as the list's data source, its swipe-menu creator and its menu-click
	 * handler, and it is handed the nodata_view.
	 */
	private void init(View view) {
		downloadingList = view.findViewById(R.id.download_listview);
		mDownloadingAdapter = new DownloadingAdapter(mActivity);

		mDownloadingAdapter.setNoDataView(view.findViewById(R.id.nodata_view));
		downloadingList.setAdapter(mDownloadingAdapter);
		downloadingList.setMenuCreator(mDownloadingAdapter);
		downloadingList.setOnMenuItemClickListener(mDownloadingAdapter);
		mDownloadingAdapter.notifyDataSetChanged();

		// Registration comes after the adapter exists, because every callback dereferences
		// mDownloadingAdapter; onDestroy undoes it.
		mManager = DownloadManager.getInstance(mActivity);
		mManager.addDownloadManagerListener(this);
	}

	@Override
	public void downloadStart(MusicModel info) {
		// runOnUiThread keeps the adapter refresh on the UI thread, whichever thread the manager
		// calls from.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {

				mDownloadingAdapter.notifyDataSetChanged();

			}
		});
	}

	@Override
	public void downloadPause(MusicModel info) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mDownloadingAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void downloadFinished(MusicModel info) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The host must be a DownloadStateActivity, or the cast below throws
				// ClassCastException.
				mDownloadingAdapter.notifyDataSetChanged();

				((DownloadStateActivity) mActivity).notifityUpdateLocalLists();
			}
		});
	}

	@Override
	public void downloadProgress(MusicModel info, float progress, int bytesWritten, int totalSize, float speedKBPS) {
		// Progress is stored in the adapter on the calling thread before the refresh is posted.
		// Multiplying by 100 and truncating gives a whole percent, so 0.427 becomes 42.
		mDownloadingAdapter.setMusicDownloadProgress(info, (int) (progress * 100), bytesWritten, totalSize, speedKBPS);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mDownloadingAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void downloadFailed(MusicModel info, String errMessage) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mDownloadingAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Unregistering here keeps the manager singleton from calling into this fragment and its
		// activity after destruction.
		mManager.removeDownloadManagerListener(this);
		super.onDestroy();
	}

}
