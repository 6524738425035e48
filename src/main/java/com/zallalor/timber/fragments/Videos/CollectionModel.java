/*
 * Holds one folder row: its title, its videos, their count, and a thumbnail that stays null until
 * the fragment's background pass sets it.
 */
package com.zallalor.timber.fragments.Videos;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class CollectionModel {
    public String title;
    public ArrayList<VideoModel> videoList;
    public int totalNum;
    public Bitmap thumbnail;

    public CollectionModel(String title,int totalNum,ArrayList<VideoModel> list){
        this.title=title;
        this.totalNum=totalNum;
        videoList=list;
        thumbnail=null;
    }
}
