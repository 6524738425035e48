package com.zallalor.timber.fragments.Videos;

/**
 * date holds the saved playback position as text, "0" meaning none.
 */
public class HistoryModel {
    String path;
    String date;
    public HistoryModel(String path,String date){
        this.path = path;
        this.date = date;
    }
}
