/*
 * A serializable record of one moved video, holding its metadata, its original and current paths,
 * an id and an import time; Gson stores it through these public fields.
 */
package com.brinedor.CustomCodeBox;

import com.zallalor.timber.fragments.Videos.VideoModel;

import java.io.Serializable;

public class VideoSaveModel implements Serializable {
    /**
     * The path the file had before the move, and the path restoreVideo renames it back to.
     */
    public String oldPath;
    /**
     * The file's location under TEMP_RES_DIR; it stays empty until a move succeeds.
     */
    public String newPath;
    public String importime;
    public String id;
    public VideoModel model;
    public VideoSaveModel() {
        model = null;
        oldPath = "";
        newPath = "";
        importime = "";
        id = "";
    }

    public VideoSaveModel(VideoModel vModel,String vid,String vOldPath, String vNewPath,String vImportime) {
        model = vModel;
        id = vid;
        oldPath = vOldPath;
        newPath = vNewPath;
        importime= vImportime;
    }
}
