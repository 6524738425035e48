/*
 * Menu dialog for one music item. Each clickable row passes this dialog and a fixed action word
 * (cancel, editName, delete, showInfo or getPath) to the listener. The dialog does nothing else on
 * a click, not even close itself. The listener is a LocalMusicListFormat.DialogListener, and while
 * none is set every click is ignored.
 */
package com.brinedor.music;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brinedor.videoDownloadSimple.MusicModel;
import com.brinedor.videoplayer.R;

/**
 * 音乐控制菜单弹窗
 */
public class EditMusicDialog extends Dialog {

	FrameLayout cancel;

	TextView m_Name, m_Icon, m_Delete, m_Infos, m_getPath, m_Id3Tag;
	Context context;
	MusicModel model;

	public EditMusicDialog(final Context context, MusicModel model) {
		super(context, R.style.SelectFiledialog); // 设置style
		this.context = context;
		this.model = model;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置弹窗的view 布局
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_edit_music_list);
		initView();
	}

	/**
	 * This runs after setContentView in onCreate, because findViewById finds nothing before the
	 * layout is set. m_Icon is looked up but gets no click handler here.
	 */
	private void initView() {

		cancel = findViewById(R.id.complete_frame);

		m_Name = findViewById(R.id.m_name);
		m_Icon = findViewById(R.id.m_icon);
		m_Delete = findViewById(R.id.m_delete);

		m_Infos = findViewById(R.id.m_showinfo);
		m_getPath = findViewById(R.id.m_getpath);

		cancel.setOnClickListener(new View.OnClickListener() {// 取消按钮
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.dimissCallListener(EditMusicDialog.this, "cancel");
						}
					}
				});

		m_Name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.dimissCallListener(EditMusicDialog.this, "editName");
				}
			}
		});

		m_Delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.dimissCallListener(EditMusicDialog.this, "delete");
				}
			}
		});

		m_Infos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.dimissCallListener(EditMusicDialog.this, "showInfo");
				}

			}
		});

		m_getPath.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.dimissCallListener(EditMusicDialog.this, "getPath");
				}

			}
		});
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	private LocalMusicListFormat.DialogListener mListener;

	/**
	 * This can be called any time before a click, because each handler reads mListener when the
	 * click happens, not when the handler is attached.
	 */
	public void setListener(LocalMusicListFormat.DialogListener dismissListener) {
		mListener = dismissListener;
	}
}
