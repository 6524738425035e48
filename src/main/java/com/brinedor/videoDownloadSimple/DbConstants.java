/*
 * Holds the database file name, the schema version, and the table and column names that DBHelper
 * uses to create and query its two tables.
 */
package com.brinedor.videoDownloadSimple;

public class DbConstants {

    /**
     * Version handed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade on an
     * existing database instead of onCreate.
     */
    public static final int DB_VERSION = 1;
    public static final String DB_NAME = "musicDownload.db";

    public static final String MUSIC_TABLE_NAME = "music_list";
    public static final String MUSIC_SDCARD_CACHE_TABLE_ID = "ID";
    public static final String MUSIC_SDCARD_CACHE_TABLE_TITLE = "title";
    public static final String MUSIC_SDCARD_CACHE_TABLE_PLAYURL = "playUrl";
    public static final String MUSIC_SDCARD_CACHE_TABLE_ICONURL = "iconUrl";
    public static final String MUSIC_SDCARD_CACHE_TABLE_NATIVE_FILE_URL = "nativeFileUrl";
    /**
     * Primary key of the download table; every update, delete and duplicate check matches on this
     * column.
     */
    public static final String MUSIC_SDCARD_CACHE_TABLE_DOWNLOADURL = "downloadUrl";
    public static final String MUSIC_SDCARD_CACHE_TABLE_DURATION = "duration";
    public static final String MUSIC_SDCARD_CACHE_TABLE_SIZE = "size";
    public static final String MUSIC_SDCARD_CACHE_TABLE_SINGER = "singer";
    /**
     * The mime type is stored in a column named type.
     */
    public static final String MUSIC_SDCARD_CACHE_TABLE_MIME_TYPE = "type";
    public static final String MUSIC_SDCARD_CACHE_TABLE_DOWNLOAD_ID = "downloadId";
    public static final String MUSIC_SDCARD_CACHE_TABLE_STATUS = "status";
    public static final String MUSIC_SDCARD_CACHE_TABLE_SOURCE = "source";
    public static final String MUSIC_SDCARD_CACHE_TABLE_UPLOAD = "uploader";
    public static final String MUSIC_SDCARD_CACHE_NEED_REDIRECT = "need_redirect";

    public static final String FAVORITE_TABLE_NAME = "favorite_web";
    public static final String FAVORITE_FIELD_TITLE = "title";
    /**
     * Primary key of the favorites table; lookups and deletes match on it.
     */
    public static final String FAVORITE_FIELD_URL = "url";
    public static final String FAVORITE_FIELD_DATE = "record_datetime";
}
