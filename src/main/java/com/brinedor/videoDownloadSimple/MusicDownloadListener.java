package com.brinedor.videoDownloadSimple;

/**
 * Receives lifecycle events for a single MusicModel download: start, progress, finish, failure and
 * pause.
 */
public interface MusicDownloadListener {

    //music download start
    public void downloadStart(MusicModel musicModel);

    //music download progress
    public void downloadProgress(MusicModel musicModel, float progress, int currentSize, int totalSize, float speed);

    //music download finished
    public void downloadFinished(MusicModel musicModel);

    //music download failed
    public void downloadFailed(MusicModel musicModel, String error);

    //music download pause
    public void downloadPause(MusicModel musicModel);

}
