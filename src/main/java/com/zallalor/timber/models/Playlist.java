/*
 * Holds a playlist's numeric id and its name, both fixed at construction.
 */
package com.zallalor.timber.models;

public class Playlist {

    public final long id;
    public final String name;

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
