/*
 * Holds a search hit's path, title and duration in milliseconds, and computes durationText once in
 * the constructor.
 */
package com.zallalor.timber.fragments.Videos;

public class SearchModel {
    String path;
    String title;
    Long duration;

    String durationText;


    public SearchModel(String path,String title, Long duration){
        this.path = path;
        this.title = title;
        this.duration = duration;
        this.durationText = formatDuration(duration);
    }
    /**
     * Example: 3725500 ms gives totalSec 3725, sec 5, min 62, hour 1 and min 2, so the result is
     * "1:02:05". Hours are not zero-padded.
     */
    private String formatDuration(long duration){
        long totalSec = duration/1000;
        long sec = totalSec%60;
        long min = totalSec/60;
        long hour = min/60;
        min = min%60;
        return String.format("%d",hour)+":"+String.format("%02d",min)+":"+String.format("%02d",sec);
    }
}
