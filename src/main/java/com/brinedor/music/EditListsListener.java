package com.brinedor.music;

import com.brinedor.videoDownloadSimple.MusicModel;

/**
 * Callbacks from the music lists; editMusicClicked also carries the row's index.
 */
public interface EditListsListener {
	void starNewMusic(MusicModel model);

	void editMusicClicked(MusicModel model, int index);

	void onChangePlayStatus(String type);
}
