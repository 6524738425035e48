/*
 * Loads video thumbnails into ImageViews and hands each result to a caller-supplied listener
 * instead of setting the image itself. display tries three sources in turn: the image loader's
 * shared memory cache, then a thumbnail file already saved on the SD card, and finally a
 * background ThumbnailLoadTask. The task grabs a frame from the video, scales it, saves it to the
 * thumbnail file and caches it in memory. Memory-cache entries are keyed by the video's file name,
 * so the key does not depend on the directory part of the url.
 */
package com.brinedor.videoPlayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.brinedor.videoplayer.R;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;

/**
 * 视频预览图加载类
 */
public class VideoThumbnailLoader {
	private static final String TAG = "VideoThumbnailLoader";

	public interface ThumbnailListener {
		public void onThumbnailLoadCompleted(String videoUrl, ImageView iv,
				Bitmap result);
	}

	/**
	 * Created eagerly when the class loads, and the constructor borrows the Universal Image
	 * Loader's memory cache, so thumbnails share that cache with the library's other images.
	 */
	private static VideoThumbnailLoader ins = new VideoThumbnailLoader();

	private MemoryCache mMemoryCache;

	public static VideoThumbnailLoader getIns() {
		return ins;
	}

	private VideoThumbnailLoader() {
		mMemoryCache = ImageLoader.getInstance().getMemoryCache();
	}

	/**
	 * 
	 * @param thumPath
	 *            sd卡中保存缩略图的地址
	 */
	public void display(final String thumPath, final String url,
			final ImageView iv, final int width, final int height,
			ThumbnailListener listener) {
		if (iv == null)
			return;
		if (url == null || url.length() <= 0)
			return;
		// Records the url last requested for this view; views are reused, so a listener can
		// compare this tag against the url it receives.
		iv.setTag(R.id.image_loader_url, url);
		// 1.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		final String key = getMemoryKey(url);
		Bitmap result = mMemoryCache.get(key);
		// 2.
		if (result != null && !result.isRecycled()) {
			listener.onThumbnailLoadCompleted(url, iv, result);
			return;
		}
		// 3.
		final File file = new File(thumPath);
		// The placeholder icon shows until the task calls back; the task writes the new thumbnail
		// to this same path.
		if (file == null || !file.exists()) {
			//防止第一次进来的时候显示为空白
			iv.setImageResource(R.drawable.icon_video);
			new ThumbnailLoadTask(file, url, key, iv, width, height, listener)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return;
		}
		// A disk hit goes straight to the listener without being put into the memory cache, so
		// each later call for this url decodes the file again.
		final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		// Here the file exists but cannot be decoded. In the task, createNewFile then returns
		// false, so the file is left as is, and the new thumbnail goes only to memory.
		if (bitmap == null) {
			iv.setImageResource(R.drawable.icon_video);
			new ThumbnailLoadTask(file, url, key, iv, width, height, listener)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			listener.onThumbnailLoadCompleted(url, iv, bitmap);
		}
	}

	private void saveVideoThumPath(Bitmap bitmap, File file) {

		if (bitmap == null) {
			Log.e("VideoProvider", "ERROR!!! bitmap is null");
		} else {
			// 根据bitmap对象获取路径名称
			savePhotoTool.getPathBySavePhoto(bitmap, file);
		}
	}

	private class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {

		private String videoUrl;
		private String key;
		private ImageView iv;
		private ThumbnailListener thumbnailListener;
		private File file;
		private int width;
		private int height;

		/**
		 * @param file
		 *            保存视频缩略图的文件
		 */
		public ThumbnailLoadTask(File file, String videoUrl, String key,
				ImageView iv, int width, int height,
				ThumbnailListener thumbnailListener) {
			this.file = file;
			this.videoUrl = videoUrl;
			this.key = key;
			this.iv = iv;
			this.width = width;
			this.height = height;
			this.thumbnailListener = thumbnailListener;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Runs on a thread-pool thread, so decoding the video does not block the UI.
			Bitmap result = getVideoThumbnail(videoUrl, width, height,
					MediaStore.Images.Thumbnails.MINI_KIND);
			// 保存sd卡上面
			if (result != null) {
				try {
					if (file != null && !file.getPath().equals("")) {
						// createNewFile returns true only when it created the file, so an existing
						// thumbnail file is never rewritten.
						if (file.createNewFile()) {
							saveVideoThumPath(result, file);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (result != null)
				mMemoryCache.put(key, result);
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Runs on the UI thread. result is null when no frame could be taken from the video,
			// and the listener still gets that null.
			thumbnailListener.onThumbnailLoadCompleted(videoUrl, iv, result);
		}
	}

	/**
	 * 获取视频缩略图
	 * 
	 * @param kind
	 *            (MINI_KIND:512 x 384,MICRO_KIND) 1
	 * @return 指定大小的视频缩略图
	 */
	private Bitmap getVideoThumbnail(String filePath, int width, int height,
			int kind) {
		Bitmap bitmap = null;
		// 获取视频缩略图
		// native方式获取视频缩略图
		bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
		if (bitmap != null) {
			// OPTIONS_RECYCLE_INPUT recycles the full-size frame once the centre-cropped width ×
			// height copy has been made.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return bitmap;
	}

	/**
	 * Example: "/sdcard/movies/clip.mp4" has its last slash before "clip", so the key is
	 * "clip.mp4_". A url with no slash gives -1 + 1 = 0, so the whole url plus "_" becomes the
	 * key.
	 */
	private String getMemoryKey(String url) {
		int i = url.lastIndexOf("/");
		String fileName = url.substring(i + 1, url.length());
		fileName += "_";
		return fileName;
	}

}
