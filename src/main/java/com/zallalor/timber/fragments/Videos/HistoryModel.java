package com.zallalor.timber.fragments.Videos;

/**
 * position holds the saved playback position as text, "0" meaning none.
 */
public class HistoryModel {
    String path;
    String position;
    public HistoryModel(String path,String position){
        this.path = path;
        this.position = position;
    }
}
