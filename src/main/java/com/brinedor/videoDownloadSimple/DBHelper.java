/*
 * Keeps a local SQLite store of download records and saved favorite web sites, reached through one
 * shared helper. Download rows are keyed by download url: saveDownloadMusic looks the url up and
 * then updates or inserts. Reads split the rows into a finished list (status SUCCESS) and an
 * unfinished list. Rows become MusicModel objects through cursorToMusic and go back to columns
 * through musicToValues, so the two must map the same columns. Favorites are also keyed by url,
 * and saveFavorite checks findFavoriteByUrl before it inserts.
 */
package com.brinedor.videoDownloadSimple;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.brinedor.util.FileTraversalManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Schema of the download table. downloadUrl is the primary key, so a url has at most one row
     * and a second insert of the same url is rejected. duration, downloadId and need_redirect are
     * integer columns, and status holds the enum's text.
     */
    static final String CREATE_MUSIC_TABLE_SQL = "create table if not exists "+ DbConstants.MUSIC_TABLE_NAME + "("+
            DbConstants.MUSIC_SDCARD_CACHE_TABLE_ID +" text,"+
            DbConstants.MUSIC_SDCARD_CACHE_TABLE_TITLE +" text,"+
            DbConstants.MUSIC_SDCARD_CACHE_TABLE_PLAYURL +" text,"+
            DbConstants.MUSIC_SDCARD_CACHE_TABLE_ICONURL +" text,"+
            DbConstants.MUSIC_SDCARD_CACHE_TABLE_DOWNLOADURL +" text primary key,"+
            DbConstants.MUSIC_SDCARD_CACHE_TABLE_NATIVE_FILE_URL +" text,"+
            DbConstants.MUSIC_SDCARD_CACHE_TABLE_DURATION +" integer,"+
            DbConstants.MUSIC_SDCARD_CACHE_TABLE_SIZE +" text,"+
            DbConstants.MUSIC_SDCARD_CACHE_TABLE_SINGER +" text,"+
            DbConstants.MUSIC_SDCARD_CACHE_TABLE_MIME_TYPE +" text,"+
            DbConstants.MUSIC_SDCARD_CACHE_TABLE_DOWNLOAD_ID +" integer,"+
            DbConstants.MUSIC_SDCARD_CACHE_TABLE_SOURCE +" text,"+
            DbConstants.MUSIC_SDCARD_CACHE_TABLE_UPLOAD +" text,"+
            DbConstants.MUSIC_SDCARD_CACHE_NEED_REDIRECT +" integer,"+
            DbConstants.MUSIC_SDCARD_CACHE_TABLE_STATUS +" text)";

    /**
     * Favorites table with url as its primary key and title as its only other column.
     */
    static final String CREATE_FAVORITE_TABLE_SQL = "create table if not exists "+ DbConstants.FAVORITE_TABLE_NAME + "("+
            DbConstants.FAVORITE_FIELD_TITLE +" text,"+
            DbConstants.FAVORITE_FIELD_URL +" text primary key)";


    /**
     * Shared helper, created by the first getInstance call and returned to every later caller.
     */
    private static DBHelper instance = null;

    /**
     * The null check runs twice so the lock is only taken while no helper exists yet. The context
     * from the first caller is the one the helper keeps.
     */
    public static DBHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DBHelper.class) {
                if (instance == null) {
                    instance = new DBHelper(context);
                }
            }
        }

        return instance;
    }

    /**
     * Public, so code can also build its own helper over the same database name and version
     * without going through getInstance.
     */
    public DBHelper(Context context) {
        super(context, DbConstants.DB_NAME, null, DbConstants.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created in one transaction. If either statement throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back, so neither table is
        // left.
        db.beginTransaction();
        try
        {
            db.execSQL(CREATE_MUSIC_TABLE_SQL);
            db.execSQL(CREATE_FAVORITE_TABLE_SQL);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //TODO with newVersion
    }

    /**
     * Builds the finished list from rows whose status is SUCCESS. A BT-download row whose native
     * path is a directory is replaced by one entry per file that FileTraversalManager.getListFiles
     * returns. Every other row is added as read. A query with no rows gives an empty list.
     */
    public ArrayList<MusicModel> getDBCacheList()
    {
        ArrayList<MusicModel> list = new ArrayList<MusicModel>();
        // The bound value is the enum's toString, which is the same text musicToValues writes.
        Cursor cursor = getReadableDatabase().query(DbConstants.MUSIC_TABLE_NAME, null,  DbConstants.MUSIC_SDCARD_CACHE_TABLE_STATUS + "=?", new String[]{String.valueOf(MusicModel.MusicDownloadStatus.SUCCESS)}, null, null, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                MusicModel musicModel =  cursorToMusic(cursor);
                if(musicModel.isBTDownload()){
                    String currentPath = musicModel.getNativeFileUrl();
                    File file = new File(currentPath);
                    // An empty path, or a path that is not a directory (a single file, or nothing
                    // on disk), keeps the row as one entry.
                    if(currentPath.isEmpty() || !file.isDirectory()){
                        list.add(musicModel);
                    }else{
                        // a BT download directory is listed file by file
                        ArrayList<File> listFiles = FileTraversalManager.getListFiles(file);
                        for(File childFile : listFiles){
                            // Each child entry gets only the parent's download url, the file's
                            // absolute path and its file name as title. It sets no other field.
                            MusicModel btCacheMusicModel =new MusicModel();
                            btCacheMusicModel.setDownloadUrl(musicModel.getDownloadUrl());
                            btCacheMusicModel.setNativeFileUrl(childFile.getAbsolutePath());
                            btCacheMusicModel.setTitle(childFile.getName());
                            list.add(btCacheMusicModel);

                        }
                    }
                }else{
                    list.add(musicModel);
                }
            }
        }
        cursor.close();
        return list;
    }
    /**
     * Returns every row whose status text differs from SUCCESS, one entry per row, with no
     * directory expansion. A row with a NULL status is left out, because NULL <> value is not true
     * in SQL.
     */
    public ArrayList<MusicModel> getNotCompleteList()
    {
        ArrayList<MusicModel> list = new ArrayList<MusicModel>();
        Cursor cursor = getReadableDatabase().query(DbConstants.MUSIC_TABLE_NAME, null,  DbConstants.MUSIC_SDCARD_CACHE_TABLE_STATUS + " <>?", new String[]{String.valueOf(MusicModel.MusicDownloadStatus.SUCCESS)}, null, null, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                MusicModel musicModel = cursorToMusic(cursor);
                list.add(musicModel);
            }
        }
        cursor.close();
        return list;
    }
    /**
     * Reads the row at the cursor's current position into a new MusicModel, looking each column up
     * by name, so column order does not matter. Status is parsed with valueOf, which throws on
     * text that names no constant. need_redirect is true only for the value 1.
     */
    private MusicModel cursorToMusic(Cursor cursor)
    {
        MusicModel musicModel = new MusicModel();
        musicModel.setMid(cursor.getString(cursor.getColumnIndex(DbConstants.MUSIC_SDCARD_CACHE_TABLE_ID)));
        musicModel.setTitle(cursor.getString(cursor.getColumnIndex(DbConstants.MUSIC_SDCARD_CACHE_TABLE_TITLE)));
        musicModel.setPlayUrl(cursor.getString(cursor.getColumnIndex(DbConstants.MUSIC_SDCARD_CACHE_TABLE_PLAYURL)));
        musicModel.setIconUrl(cursor.getString(cursor.getColumnIndex(DbConstants.MUSIC_SDCARD_CACHE_TABLE_ICONURL)));
        musicModel.setDownloadUrl(cursor.getString(cursor.getColumnIndex(DbConstants.MUSIC_SDCARD_CACHE_TABLE_DOWNLOADURL)));
        musicModel.setNativeFileUrl(cursor.getString(cursor.getColumnIndex(DbConstants.MUSIC_SDCARD_CACHE_TABLE_NATIVE_FILE_URL)));
        musicModel.setLength(cursor.getInt(cursor.getColumnIndex(DbConstants.MUSIC_SDCARD_CACHE_TABLE_DURATION)));
        musicModel.setSize(cursor.getString(cursor.getColumnIndex(DbConstants.MUSIC_SDCARD_CACHE_TABLE_SIZE)));
        musicModel.setSinger(cursor.getString(cursor.getColumnIndex(DbConstants.MUSIC_SDCARD_CACHE_TABLE_SINGER)));
        musicModel.setMusicMimeType(cursor.getString(cursor.getColumnIndex(DbConstants.MUSIC_SDCARD_CACHE_TABLE_MIME_TYPE)));
        musicModel.setStatus(MusicModel.MusicDownloadStatus.valueOf(cursor.getString(cursor.getColumnIndex(DbConstants.MUSIC_SDCARD_CACHE_TABLE_STATUS))));
        musicModel.downloadId = cursor.getInt(cursor.getColumnIndex(DbConstants.MUSIC_SDCARD_CACHE_TABLE_DOWNLOAD_ID));

        musicModel.setSource(cursor.getString(cursor.getColumnIndex(DbConstants.MUSIC_SDCARD_CACHE_TABLE_SOURCE)));
        musicModel.setUploader(cursor.getString(cursor.getColumnIndex(DbConstants.MUSIC_SDCARD_CACHE_TABLE_UPLOAD)));
        musicModel.setNeedRedirect(cursor.getInt(cursor.getColumnIndex(DbConstants.MUSIC_SDCARD_CACHE_NEED_REDIRECT))==1);
        return musicModel;
    }

    /**
     * Upsert by download url: an existing row is overwritten through updateMusic, otherwise
     * inserMusic adds a new one. Returns false for a null model or when no row was written.
     */
    public boolean saveDownloadMusic(MusicModel musicModel)
    {
        boolean ret = false;
        if (musicModel != null)
        {
            Cursor cursor = getReadableDatabase().query(DbConstants.MUSIC_TABLE_NAME, null,  DbConstants.MUSIC_SDCARD_CACHE_TABLE_DOWNLOADURL + "=?", new String[]{musicModel.getDownloadUrl()}, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                ret = updateMusic(musicModel);
            }
            else
            {
                ret = inserMusic(musicModel);
            }
            cursor.close();
        }
        return ret;
    }
    public boolean inserMusic(MusicModel musicModel)
    {
        boolean ret = false;
        if(musicModel != null){
            // Checks for the url again, so a direct call with a url already stored returns false
            // rather than trying an insert that the primary key would reject.
            Cursor cursor = getReadableDatabase().query(DbConstants.MUSIC_TABLE_NAME, null,  DbConstants.MUSIC_SDCARD_CACHE_TABLE_DOWNLOADURL + "=?", new String[]{musicModel.getDownloadUrl()}, null, null, null);
            if(cursor == null || cursor.getCount() <= 0){
                ContentValues values = musicToValues(musicModel);
                // insert returns the new row id, or -1 on error, so any positive id counts as
                // success.
                ret = 0 < getWritableDatabase().insert(DbConstants.MUSIC_TABLE_NAME, null, values);
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Overwrites every column of the row whose download url matches the model's, writing
     * downloadUrl back with the same value. Returns true when at least one row changed. A null
     * model yields null values and false.
     */
    public boolean updateMusic(MusicModel musicModel){
        boolean ret = false;
        ContentValues values = musicToValues(musicModel);
        if(values != null){
            ret = getWritableDatabase().update(DbConstants.MUSIC_TABLE_NAME, values, DbConstants.MUSIC_SDCARD_CACHE_TABLE_DOWNLOADURL + "=?", new String[] {musicModel.getDownloadUrl()}) > 0;
        }
        return ret;
    }

    public boolean removeMusicByDownloadurl(String downloadUrl)
    {
        // True when a row with this download url was removed.
        return getWritableDatabase().delete(DbConstants.MUSIC_TABLE_NAME, DbConstants.MUSIC_SDCARD_CACHE_TABLE_DOWNLOADURL + "=?", new String[]{downloadUrl}) > 0;
    }
    public boolean removeMusicByNativePath(String nativePath){
        // Deletes by local file path. Several rows can match, because nativeFileUrl is not a key.
        return getWritableDatabase().delete(DbConstants.MUSIC_TABLE_NAME, DbConstants.MUSIC_SDCARD_CACHE_TABLE_NATIVE_FILE_URL + "=?", new String[]{nativePath}) > 0;
    }
    /**
     * The inverse of cursorToMusic: each column of the download table is filled from the model.
     * Returns null for a null model, which updateMusic treats as nothing to write.
     */
    private ContentValues musicToValues(MusicModel musicModel)
    {
        ContentValues values = null;
        if (musicModel != null)
        {
            values = new ContentValues();
            values.put(DbConstants.MUSIC_SDCARD_CACHE_TABLE_ID, musicModel.getMid());
            values.put(DbConstants.MUSIC_SDCARD_CACHE_TABLE_TITLE, musicModel.getTitle());
            values.put(DbConstants.MUSIC_SDCARD_CACHE_TABLE_DOWNLOADURL, musicModel.getDownloadUrl());
            values.put(DbConstants.MUSIC_SDCARD_CACHE_TABLE_NATIVE_FILE_URL, musicModel.getNativeFileUrl());
            values.put(DbConstants.MUSIC_SDCARD_CACHE_TABLE_ICONURL,musicModel.getIconUrl());
            values.put(DbConstants.MUSIC_SDCARD_CACHE_TABLE_PLAYURL ,musicModel.getPlayUrl());
            values.put(DbConstants.MUSIC_SDCARD_CACHE_TABLE_DURATION, musicModel.getLength());
            values.put(DbConstants.MUSIC_SDCARD_CACHE_TABLE_SIZE, musicModel.getSize());
            values.put(DbConstants.MUSIC_SDCARD_CACHE_TABLE_SINGER, musicModel.getSinger());
            values.put(DbConstants.MUSIC_SDCARD_CACHE_TABLE_MIME_TYPE, musicModel.getMusicMimeType());
            // cursorToMusic reads this text back with valueOf, so it has to equal the constant's
            // name.
            values.put(DbConstants.MUSIC_SDCARD_CACHE_TABLE_STATUS, musicModel.getStatus().toString());
            values.put(DbConstants.MUSIC_SDCARD_CACHE_TABLE_DOWNLOAD_ID, musicModel.downloadId);
            values.put(DbConstants.MUSIC_SDCARD_CACHE_TABLE_UPLOAD,musicModel.getUploader());
            values.put(DbConstants.MUSIC_SDCARD_CACHE_TABLE_SOURCE,musicModel.getSource());
            // The boolean is stored as 1 or 0 to match the integer column and the ==1 check on
            // read.
            values.put(DbConstants.MUSIC_SDCARD_CACHE_NEED_REDIRECT,musicModel.isNeedRedirect()?1:0);

        }
        return values;
    }
    /************************** ↓↓↓ Cache Favorite Methods Start ↓↓↓ *************************/
    public boolean insertFavorite(FavoriteWebSite favorite)
    {
        // Inserts without looking for the url first. A url already present is rejected by the
        // primary key, and insert's -1 makes the call return false.
        ContentValues values = favoriteToValue(favorite);
        return values != null && 0 < getWritableDatabase().insert(DbConstants.FAVORITE_TABLE_NAME, null, values);
    }

    public boolean removeFavorite(FavoriteWebSite favorite) {
        // A null favorite or an empty url returns false without touching the database, because of
        // short-circuit evaluation.
        return favorite != null && !TextUtils.isEmpty(favorite.getUrl()) && getWritableDatabase().delete(DbConstants.FAVORITE_TABLE_NAME, DbConstants.FAVORITE_FIELD_URL + "=?", new String[] {favorite.getUrl()}) > 0;
    }

    public boolean removeAllFavorite(){
        // Deletes every row of the favorites table.
        return getWritableDatabase().delete(DbConstants.FAVORITE_TABLE_NAME, null, null) > 0;
    }

    public boolean saveFavorite(FavoriteWebSite favoriteWebSite)
    {
        boolean ret = false;

        // Inserts only when no favorite with this url exists yet, so a duplicate returns false
        // without reaching insert.
        if (favoriteWebSite != null && findFavoriteByUrl(favoriteWebSite.getUrl()) == null)
        {
            ret = insertFavorite(favoriteWebSite);
        }

        return ret;
    }

    public FavoriteWebSite findFavoriteByUrl(String url)
    {
        FavoriteWebSite favorite = null;

        Cursor cursor = null;

        // A null or empty url returns null without running a query. Only the first matching row is
        // read, and the primary key allows at most one.
        if (url != null && url.length() != 0)
        {
            cursor = getReadableDatabase().query(DbConstants.FAVORITE_TABLE_NAME, null, DbConstants.FAVORITE_FIELD_URL + "=?", new String[]{url}, null, null, null);
            if (cursor != null && cursor.moveToNext())
            {
                favorite = cursorToFavorite(cursor);
            }
            cursor.close();
        }

        return favorite;
    }


    public List<FavoriteWebSite> getFavoriteWebSites(){
        List<FavoriteWebSite> favoriteWebSites = new ArrayList<>();
        // All favorites, in whatever order SQLite returns them, since the query has no ORDER BY.
        Cursor cursor = getReadableDatabase().query(DbConstants.FAVORITE_TABLE_NAME, null, null, null, null, null, null);
        if(cursor != null && cursor.getCount() > 0){
            while (cursor.moveToNext()){
                FavoriteWebSite favoriteWebSite = cursorToFavorite(cursor);
                favoriteWebSites.add(favoriteWebSite);
            }
        }
        cursor.close();
        return favoriteWebSites;
    }
    private ContentValues favoriteToValue(FavoriteWebSite favorite) {
        ContentValues values = null;

        if (favorite != null) {
            values = new ContentValues();
            values.put(DbConstants.FAVORITE_FIELD_TITLE, favorite.getTitle());
            values.put(DbConstants.FAVORITE_FIELD_URL, favorite.getUrl());
        }

        return values;
    }

    /**
     * Builds a FavoriteWebSite from the title and url columns of the current row. A null cursor
     * yields null.
     */
    private FavoriteWebSite cursorToFavorite(Cursor cursor) {
        FavoriteWebSite favorite = null;

        if (cursor != null) {
           String title = cursor.getString(cursor.getColumnIndex(DbConstants.FAVORITE_FIELD_TITLE));
            String url = cursor.getString(cursor.getColumnIndex(DbConstants.FAVORITE_FIELD_URL));
            favorite = new FavoriteWebSite(title,url);
        }

        return favorite;
    }

}
