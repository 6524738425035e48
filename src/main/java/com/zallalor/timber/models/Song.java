/*
 * Holds a song's id, the id of its album and its title, all fixed at construction.
 */
package com.zallalor.timber.models;

public class Song {

    public final long id;
    public final long albumId;
    public final String title;

    public Song(long id, long albumId, String title) {
        this.id = id;
        this.albumId = albumId;
        this.title = title;
    }
}
