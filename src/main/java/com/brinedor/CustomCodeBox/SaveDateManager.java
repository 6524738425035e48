/*
 * Manages the hide and restore of video files through a lazily created singleton, which reloads
 * its list from the TemplateFileCache when it is constructed. saveEncryption looks a path up in
 * MediaStore, renames the file into TEMP_RES_DIR under a nanoTime name, puts the entry at the
 * front of the list and saves it. restoreVideo renames the file back to its oldPath, re-registers
 * it through Util.insertVideoModel, then drops the entry and saves. getAllTemplates prunes entries
 * whose moved file has disappeared, saving after each removal. Any in-memory change becomes
 * lasting only after saveTemplatesToDataFile or archiveTemplatesAsync runs.
 */
package com.brinedor.CustomCodeBox;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.brinedor.videoDownloadSimple.MusicDownloadApp;
import com.brinedor.videoPlayer.util.ObjectSerializer;
import com.brinedor.videoPlayer.util.Util;
import com.brinedor.videoPlayer.util.VLCInstance;
import com.brinedor.videoplayer.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zallalor.timber.fragments.Videos.VideoModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;

/**
 * Keeps the list of hidden videos, newest first, and stores it as one Gson JSON string under
 * VIDEO_LIST_FILE_NAME in a TemplateFileCache.
 */
public class SaveDateManager {

    private static final String TAG = "MusicListManager";

    /**
     * Copied from TemplateFileCache when the class loads; it ends with a slash, so the move target
     * is simply TEMP_RES_DIR followed by the new name.
     */
    public static String TEMP_RES_DIR = TemplateFileCache.TEMP_RES_DIR;

    private static final String VIDEO_LIST_FILE_NAME = "MyVideoSaveLists";

    private TemplateFileCache templateCache;

    /**
     * Index 0 is the most recently added entry, because addTemplateFirst inserts at the front.
     */
    private ArrayList<VideoSaveModel> modelArray = null;

    private static SaveDateManager instance = null;

    private SaveDateManager() {
        initTemplateCache();

        // mkdir creates only the last path level, so the parent storage directory must already
        // exist.
        if (TEMP_RES_DIR.equals("") == false) {
            final File rootFolder = new File(TEMP_RES_DIR);
            if (!rootFolder.exists()) {
                rootFolder.mkdir();
            }
        }
        modelArray = new ArrayList<VideoSaveModel>();
        // A stored list replaces the empty list created above; on a JSON syntax error the empty
        // list stays.
        unArchiveMyTemplateInfos();
        // The load can leave modelArray null when Gson yields null, so the list is reset to empty
        // to keep it non-null.
        if (modelArray==null) {
            modelArray = new ArrayList<VideoSaveModel>();
        }
    }

    /**
     * Creates the manager on the first call, which also loads the stored list; later calls return
     * the same object.
     */
    public static SaveDateManager instance() {
        if (instance == null) {
            synchronized (SaveDateManager.class) {
                if (instance == null) {
                    instance = new SaveDateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only drops the reference; the next instance() call builds a new manager and reloads the list
     * from the cache.
     */
    public static void destroy() {
        if (instance != null) {
            instance = null;
        }
    }

    private void initTemplateCache() {
        // The cache directory is named "DataList" under TEMP_RES_DIR, as laid out by
        // TemplateFileCache.createRootDir.
        if (templateCache == null) {
            templateCache = new TemplateFileCache(MusicDownloadApp.context,
                    "DataList");
        }
    }

    public TemplateFileCache getTemplateCache() {
        if (templateCache == null) {
            templateCache = new TemplateFileCache(MusicDownloadApp.context,
                    "DataList");
        }

        return templateCache;
    }

    public String getTemplateCacheDir() {
        return getTemplateCache().getRootDir();
    }


    /**
     * Entries with a null newPath are kept unchecked.
     */
    public ArrayList<VideoSaveModel> getAllTemplates() {

        for (int i = 0; i < modelArray.size(); i++) {
            String hiddenPath = modelArray.get(i).newPath;
            if (hiddenPath != null) {
                try {
                    File hiddenFile = new File(hiddenPath);
                    // A moved file that no longer exists removes its entry from the list, and the
                    // shorter list is written out straight away.
                    if (!hiddenFile.exists()) {

                        instance().deleteTemplateById(modelArray.get(i).id);
                        instance().saveTemplatesToDataFile();
                        // the entry at i was removed above, so check this index again
                        i--;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
        return modelArray;
    }

    /**
     * Linear scan that stops at the first entry whose id equals templateId.
     */
    public boolean isExistTemplateById(String templateId)
    {
        boolean isFound = false;


        for (int i = 0; i < modelArray.size(); i++) {

            VideoSaveModel info = modelArray.get(i);
            if (info.id.equals(templateId)){
                isFound = true;
                break;
            }

        }
        return isFound;
    }

    /**
     * Returns the index of the first matching id, or -1 when no entry matches.
     */
    public int getTemplateIndexById(String templateId)
    {
        int position = -1;


        for (int i = 0; i < modelArray.size(); i++) {

            VideoSaveModel info = modelArray.get(i);
            if (info.id.equals(templateId)){
                position = i;
                break;
            }

        }
        return position;
    }
    /**
     * Changes the list in memory only. Callers must call saveTemplatesToDataFile to keep the
     * change.
     */
    public void deleteTemplateById(String templateId)
    {
        for (int i = 0; i < modelArray.size(); i++) {

                VideoSaveModel info = modelArray.get(i);
            if (info.id.equals(templateId)){
                modelArray.remove(i);

            }

        }
    }

    /**
     * A null model is ignored; otherwise the entry is inserted at index 0 and the rest move down
     * by one.
     */
    public void addTemplateFirst(VideoSaveModel model) {

        if (model != null && modelArray != null) {
            modelArray.add(0,model);

        }
    }

    /**
     * Writes the list, also when it is empty. Any exception from serializing or writing is
     * ignored.
     */
    public void saveTemplatesToDataFile() {

        if (modelArray != null
                && getTemplateCache() != null) {
            try {
                Gson gson = new Gson();
                String gsonString = gson.toJson(modelArray);
                getTemplateCache().put(VIDEO_LIST_FILE_NAME, gsonString, new ObjectSerializer());
            } catch (Exception e) {

            }

        }
    }

    /**
     * Does the same write as saveTemplatesToDataFile, but only for a non-empty list.
     * AsyncArchiveTask uses this method.
     */
    public void saveNonEmptyTemplatesToDataFile() {

        if (modelArray != null && modelArray.size() > 0
                && getTemplateCache() != null) {
            try {
                Gson gson = new Gson();
                String gsonString = gson.toJson(modelArray);

                getTemplateCache().put(VIDEO_LIST_FILE_NAME, gsonString, new ObjectSerializer());
            } catch (Exception e) {

            }

        }
    }

    /**
     * Returns null for a null or empty name, or when reading fails; a read error is logged, not
     * thrown.
     */
    private Object deserializeTemplateCacheObject(String fileName) {
        Object cachedObject = null;
        if (fileName != null && fileName.length() != 0) {
            try {
                // load the object from the file cache
                if (getTemplateCache() != null)
                    cachedObject = getTemplateCache().get(fileName, new ObjectSerializer());
            } catch (Exception e) {
                Log.v(TAG, TAG+"deserializeTemplateCacheObject error:"+e.toString());
            }

            if (cachedObject == null) {
                Log.v(TAG, TAG+"deserializeTemplateCacheObject is null");
            }
        }

        return cachedObject;
    }

    private void unArchiveMyTemplateInfos() {

        Object archiveObject = deserializeTemplateCacheObject(VIDEO_LIST_FILE_NAME);
        if (archiveObject != null) {
            try {
                // The cached object is cast to String because both save methods store the JSON
                // text, not the list object.
                String gsonString = (String) archiveObject;
                Log.v(TAG, TAG+"unarchive gsonString:"+gsonString);

                Gson gson = new Gson();
                // The TypeToken keeps the element type, so Gson rebuilds VideoSaveModel objects
                // rather than generic maps.
                modelArray = gson.fromJson(gsonString, new TypeToken<List<VideoSaveModel>>() {

                }.getType());

                if (modelArray != null) {
                    Log.v(TAG, TAG+"unarchive modelArray size:"+modelArray.size());
                }

            }  catch (JsonSyntaxException e) {
                Log.v(TAG, TAG+"unarchive error:"+e.toString());
            }


        }
    }

    /**
     * The lock covers only creating and starting the task; the write itself runs later on the
     * AsyncTask background thread.
     */
    public void archiveTemplatesAsync() {
        synchronized (AsyncArchiveTask.class) {
            AsyncArchiveTask archiveTask = new AsyncArchiveTask();
            archiveTask.execute();
        }
    }


    private class AsyncArchiveTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The list size is logged before the non-empty check.
            Log.v(TAG, TAG+" AsyncArChiveTask archive begin size:"+modelArray.size());

            // An empty list is not written, so the stored list keeps its previous contents.
            if (modelArray != null && modelArray.size() > 0) {

                saveNonEmptyTemplatesToDataFile();

            }

            Log.v(TAG, TAG+"AsyncArChiveTask  archive end");

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }

    public boolean restoreVideo(Context context,VideoSaveModel model)
    {
        boolean restored = false;
        // The target directory is oldPath cut at its last slash; for example, /sdcard/Movies/a.mp4
        // gives /sdcard/Movies, which is created if it is missing.
        String moveToPath = model.oldPath;
        if (moveToPath.equals("") == false){
                int pos = moveToPath.lastIndexOf("/");
                moveToPath = moveToPath.substring(0,pos);
                File fileDir = new File(moveToPath);
                if (fileDir.exists() && fileDir.isDirectory())
                {

                }else {
                    fileDir.mkdirs();
                }

                boolean isFinished = false;
                // The moved file at newPath is renamed back to the exact oldPath.
                File file = new File(model.newPath);
                if (file.exists()) {
                    isFinished = file.renameTo(new File(model.oldPath));
                }

                // A restore counts as done only when the rename succeeds and insertVideoModel
                // returns a non-null Uri; only then is the entry removed and the list saved.
                if (isFinished) {
                    Uri insertedUri = Util.insertVideoModel(model);
                    if (insertedUri !=null) {
                        String message = MusicDownloadApp.getAppResources().getString(R.string.menu_undo_file) + model.oldPath;
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                        deleteTemplateById(model.id);
                        saveTemplatesToDataFile();
                        restored = true;
                    }

                }

        }
        return restored;
    }

    public boolean saveEncryption(Context context,String path)
    {
        boolean result = false;
        // A path that MediaStore does not know yields no model and shows import_not_video.
        VideoSaveModel model = getVideoModel(context,path);
        if(model!= null) {
            long freeSize = SdCardUtils.getSDFreeSize();
            // The move is refused when the original file's size is at least the free size reported
            // by SdCardUtils.getSDFreeSize.
            if (new File(model.oldPath).length() >= freeSize){
                Toast.makeText(MusicDownloadApp.getContext(), R.string.not_free_sdcard, Toast.LENGTH_SHORT).show();
            }else {
                // The new name is the current System.nanoTime value as a decimal string, placed
                // directly inside TEMP_RES_DIR.
                String newName = String.valueOf(System.nanoTime());
                String newPath = TEMP_RES_DIR + newName;
                String movedPath = moveEncryptionFolder(path, newPath);
                // An empty string from moveEncryptionFolder marks a failed move; the list is only
                // changed and saved after a successful move.
                if (movedPath.equals("") == false) {
                    model.newPath = movedPath;

                    addTemplateFirst(model);
                    saveTemplatesToDataFile();
                    result = true;
                }else{

                    Toast.makeText(context, R.string.import_filde, Toast.LENGTH_SHORT).show();
                }
            }
        }else {
            Toast.makeText(context, R.string.import_not_video, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    public VideoSaveModel getVideoModel(Context context,String path)
    {
        VideoSaveModel saveModel = null;

        // Selects MediaStore video rows whose DATA column equals the given path.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DATA + "=?", new String[]{String.valueOf(path)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {

                String vpath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

                String mimeType = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                // The duration column is read with getInt and then widened to long.
                long duration = cursor.getInt(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                long fSize = cursor.getLong(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                String title = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                String album = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
                String artist = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
                String displayName = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                long date = cursor.getLong(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));
                int id = cursor.getInt(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String resolution = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                String width = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                String height = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));

                // Only the first row is used, and an empty or null path produces no model.
                if (path != null && !path.equals("")) {

                    VideoModel  videoViewModel = new VideoModel(vpath,title,formatDuration(duration),
                            duration,mimeType,getDateToString(date),width,height,resolution,displayName);

                    // Width, height and resolution from MediaStore are overwritten by the values
                    // LibVLC reads from the file.
                    getWidthAndHeight(videoViewModel);
                    // id is the MediaStore _ID and oldPath is the file's current path; newPath
                    // stays empty until saveEncryption sets it after the move.
                    saveModel = new VideoSaveModel(videoViewModel, String.valueOf(id), vpath, "", getDateToString(date));

                    break;
                }
            }
            cursor.close();
            }
        return saveModel;
    }

    public  String moveEncryptionFolder(String oldPath, String newPath) {
        try {
            // With no storage directory or no mounted card, nothing is moved, a toast is shown,
            // and "" is returned.
            if (TEMP_RES_DIR.equals("") || SdCardUtils.isSDCardMounted() == false) {
                Toast.makeText(MusicDownloadApp.getContext(), R.string.not_find_sdpath, Toast.LENGTH_SHORT).show();
                return "";
            }
            final File rootFolder = new File(TEMP_RES_DIR);
            if (!rootFolder.exists()) {
                rootFolder.mkdir();
            }

            boolean isFinished = false;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                File newFile = new File(newPath);
                // renameTo reports failure by returning false, which leads to the empty-string
                // result.
                isFinished = oldfile.renameTo(newFile);
                if (isFinished) {
                   // Util.deleteFile is then called on the old path.
                   Util.deleteFile(oldPath);
                    return newPath;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Reached when the source file is missing, the rename fails, or an exception is caught.
        return "";
    }

    /**
     * Copies instead of moving: the source file is left in place, and newPath is returned once the
     * copy completes.
     */
    public  String moveEncryptionIOFolder(String oldPath, String newPath) {


        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream outStream = new FileOutputStream(newPath);
                // The file is copied in chunks of at most 1444 bytes, with the running total
                // printed after each chunk.
                byte[] buffer = new byte[1444];

                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; //字节数 文件大小
                    System.out.println(bytesum);
                    outStream.write(buffer, 0, byteread);
                }
                outStream.close();
                inStream.close();
                return newPath;
            }

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        }

        return "";
    }

    /**
     * Example: 3725000 ms gives totalSec 3725, sec 5 and min 62, which splits into hour 1 and min
     * 2, so the result is "1:02:05"; hours are not zero-padded.
     */
    public String formatDuration(long duration) {
        long totalSec = duration / 1000;
        long sec = totalSec % 60;
        long min = totalSec / 60;
        long hour = min / 60;
        min = min % 60;
        return String.format("%d", hour) + ":"
                + String.format("%02d", min) + ":"
                + String.format("%02d", sec);
    }

    /**
     * Only the first video track sets the fields; a file with no video track leaves them as they
     * were.
     */
    public void getWidthAndHeight(VideoModel model){

        File file = new File(model.filePath);
        Uri uri = Uri.fromFile(file);

        LibVLC libVlc = VLCInstance.get();

        Media media = new Media(libVlc, uri);
        // parse is called so the track list is filled before getTrackCount is read.
        media.parse();

        int trackCount = media.getTrackCount();
        for(int i = 0; i < trackCount; i++)
        {
            Media.Track track = media.getTrack(i);
            if(track.type != Media.Track.Type.Video) {
                continue;
            }
            Media.VideoTrack videoTrack = (Media.VideoTrack) track;
            model.height = String.valueOf(videoTrack.height);
            model.width = String.valueOf(videoTrack.width);
            model.resolution = model.width +"x"+ model.height;
            break;
        }
        // The Media object is released after the tracks are read.
        media.release();
    }

    public String getDateToString(long time) {
        // The input is in seconds and is multiplied by 1000 for Date, which expects milliseconds;
        // the format uses the device's default time zone.
        Date date = new Date(time*1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        return dateFormat.format(date);
    }
}
