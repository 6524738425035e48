/*
 * Dialog showing one music file's title, singer, MIME type, duration, size and path. initView
 * first fills in the model's own values. It then replaces each of them with the file's embedded
 * metadata wherever MediaMetadataRetriever returns a non-empty value. Size and duration are set
 * only when they are positive, so otherwise the layout's own text stays. The OK button only
 * dismisses the dialog.
 */
package com.brinedor.music;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brinedor.util.MusicTimeUtils;
import com.brinedor.videoDownloadSimple.MusicModel;
import com.brinedor.videoplayer.R;

import java.io.File;

/**
 * 显示音频的数据到dialog
 */
public class EditMusicShowInfo extends Dialog implements android.view.View.OnClickListener {
	MusicModel model;
	Context context;

	TextView musicName; // 音乐名
	TextView singer; // 歌手
	TextView album; // 专辑
	TextView musicLong; // 音乐时间长度
	TextView musicSize; // 音乐大小
	TextView musicPath; // 音乐路径
	Button ok; // 确定

	public EditMusicShowInfo(final Context context, MusicModel model) {
		super(context, R.style.SelectFiledialog); // 设置style
		this.context = context;
		this.model = model;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置弹窗的view 布局
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_edit_music_showinfo);
		initView();
	}

	/**
	 * Returns 0 for a missing file as well as for an empty one, and the caller treats both as
	 * having no size to show.
	 */
	private long getSize(String path) {
		long size = 0;
		File file = new File(path);
		if (file.exists()) {
			size = file.length();

		}
		return size;
	}

	private void initView() {

		musicName = findViewById(R.id.m_songer);
		singer = findViewById(R.id.m_singer);
		album = findViewById(R.id.m_album);
		musicLong = findViewById(R.id.m_lang);
		musicSize = findViewById(R.id.m_size);
		musicPath = findViewById(R.id.m_path);
		ok = findViewById(R.id.btn_ok);
		ok.setOnClickListener(this);

		// With an empty path only the path row is filled, and neither size nor metadata is read.
		if (model != null) {
			if (!model.getNativeFileUrl().equals("")) {

				long size = getSize(model.getNativeFileUrl());
				if (size > 0) {
					musicSize.setText(MusicTimeUtils.bytes2kb(size));
				}

				// The model's values stand when the file's metadata cannot be read.
				musicName.setText(model.getTitle());
				singer.setText(model.getSinger());
				// The album row shows a MIME type, here from the model and below from the file's
				// metadata.
				album.setText(model.getMusicMimeType());
				MediaMetadataRetriever retriever = null;
				try {
					retriever = new MediaMetadataRetriever();
					retriever.setDataSource(model.getNativeFileUrl());

					String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
					if (title != null && title.length() > 0) {
						musicName.setText(title);
					} else {
						musicName.setText(model.getTitle());
					}

					String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
					if (mime != null && mime.length() > 0) {
						album.setText(mime);
					} else {
						album.setText(model.getMusicMimeType());
					}

					String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

					if (artist != null && artist.length() > 0) {
						singer.setText(artist);
					} else {
						singer.setText(model.getSinger());
					}

					// The duration is in milliseconds. A null value makes parseInt throw, which
					// jumps to the catch after title, MIME type and singer are already set, so
					// only the duration stays blank.
					int timeInt = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
					if (timeInt > 0) {
						musicLong.setText(MusicTimeUtils.duration(timeInt));
					}

					retriever.release();

				} catch (Exception ex) {
					ex.printStackTrace();
					// Release is tried again here. If the constructor itself failed, retriever is
					// null and the resulting exception is swallowed.
					try { retriever.release(); } catch (Exception ignored) { }
				} 

			}
			musicPath.setText(model.getNativeFileUrl());

		}

	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ok.getId()) {
			dismiss();
		}
	}
}
