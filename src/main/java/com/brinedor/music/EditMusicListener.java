package com.brinedor.music;

import com.brinedor.videoDownloadSimple.MusicModel;

/**
 * Same as EditListsListener, but without the index and without the type in onChangePlayStatus.
 */
public interface EditMusicListener {
	void starNewMusic(MusicModel model);

	void editMusicClicked(MusicModel model);

	void onChangePlayStatus();

}
