/*
 * Groups a list of videos under a header string and an int type, all set by the constructor.
 */
package com.zallalor.timber.fragments.Videos;

import java.util.ArrayList;

public class CollectionVideoModel {
    public CollectionVideoModel(int type, String header, ArrayList<VideoModel> videoModels) {
        this.type = type;
        this.header = header;
        this.videoModels = videoModels;
    }
    int type;
    String header;
    ArrayList<VideoModel> videoModels;
}
