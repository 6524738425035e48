/*
 * Lists the device's videos through VideoProvider, optionally grouped by parent folder, and keeps
 * the play history as one JSON array string in a private preferences file. Every public history
 * method holds sHistoryLock across its whole read, change and write. Two inserts or deletes in the
 * process therefore cannot interleave and lose each other's change. readHistory and writeHistory
 * convert between that string and HistoryModel lists, and the other methods only work on the
 * lists. The remaining helpers turn dp into pixels and make scaled video thumbnails.
 */
package com.zallalor.timber.fragments.Videos;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Video queries for the video screens, and the play history: an ordered list of (path, position)
 * records, oldest first, kept as JSON in SharedPreferences.
 */
public class VideoUtils {

    private static final String HISTORY_PREFS = "video_history";
    private static final String HISTORY_KEY = "history";
    /**
     * One static lock shared by every history method, so a read-modify-write such as insertHistory
     * runs as one step.
     */
    private static final Object sHistoryLock = new Object();

    public static ArrayList<VideoModel> getAllVideo(Context context) {
        return new VideoProvider(context).getList();
    }

    /**
     * Groups all videos by the path of their parent folder. Folders keep the order in which their
     * first video was found.
     */
    public static HashMap<String, ArrayList<VideoModel>> getAllVideosBySortFold(Context context) {
        // A LinkedHashMap keeps folders in first-seen order even though the declared type is
        // HashMap.
        HashMap<String, ArrayList<VideoModel>> map = new LinkedHashMap<>();
        for (VideoModel model : getAllVideo(context)) {
            // For example, "/sdcard/Movies/a.mp4" goes under "/sdcard/Movies". A path with no
            // parent part, such as a bare file name, goes under "/".
            String folder = new File(model.filePath).getParent();
            if (folder == null) {
                folder = "/";
            }
            ArrayList<VideoModel> list = map.get(folder);
            if (list == null) {
                list = new ArrayList<>();
                map.put(folder, list);
            }
            list.add(model);
        }
        return map;
    }

    /**
     * Oldest record first; empty when nothing has been played.
     */
    public static ArrayList<HistoryModel> getHistory(Context context) {
        synchronized (sHistoryLock) {
            return readHistory(context);
        }
    }

    public static HistoryModel getTheRecord(Context context, String path) {
        synchronized (sHistoryLock) {
            for (HistoryModel model : readHistory(context)) {
                if (model.path.equals(path)) {
                    return model;
                }
            }
            return null;
        }
    }

    /**
     * Appends the record as the newest one, dropping any older record of the same path.
     */
    public static void insertHistory(Context context, HistoryModel historyModel) {
        synchronized (sHistoryLock) {
            ArrayList<HistoryModel> list = readHistory(context);
            // Removes every earlier record of the path, so after the append the path appears once,
            // as the last element.
            removePath(list, historyModel.path);
            list.add(historyModel);
            writeHistory(context, list);
        }
    }

    /**
     * False when there was no record for the path or it could not be saved.
     */
    public static boolean deleteOneHistoryRecord(Context context, String path) {
        synchronized (sHistoryLock) {
            ArrayList<HistoryModel> list = readHistory(context);
            if (!removePath(list, path)) {
                return false;
            }
            return writeHistory(context, list);
        }
    }

    /**
     * Overwrites the whole stored list with the given one, in the given order, and does not drop
     * duplicates.
     */
    public static void updateHistory(Context context, ArrayList<HistoryModel> historyModels) {
        synchronized (sHistoryLock) {
            writeHistory(context, historyModels);
        }
    }

    public static int dip2px(Context context, int dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds half up for positive input, for example 3 dp at density 1.5 gives 4.5 + 0.5 = 5
        // px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * A frame of the video scaled to width x height, or null when no frame can be read.
     */
    public static Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        if (bitmap != null) {
            // OPTIONS_RECYCLE_INPUT recycles the full-size frame once the scaled copy exists, so
            // only the returned bitmap stays usable.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }

    private static boolean removePath(ArrayList<HistoryModel> list, String path) {
        boolean removed = false;
        // Walks backwards so that removing index i does not shift an unvisited element into i and
        // skip it.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).path.equals(path)) {
                list.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    private static ArrayList<HistoryModel> readHistory(Context context) {
        ArrayList<HistoryModel> list = new ArrayList<>();
        String json = prefs(context).getString(HISTORY_KEY, null);
        // Nothing stored yet gives an empty list.
        if (json == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                list.add(new HistoryModel(object.getString("path"), object.getString("position")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private static boolean writeHistory(Context context, ArrayList<HistoryModel> list) {
        JSONArray array = new JSONArray();
        try {
            for (HistoryModel model : list) {
                JSONObject object = new JSONObject();
                object.put("path", model.path);
                object.put("position", model.position);
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // commit() writes synchronously and returns whether the write succeeded, which
        // deleteOneHistoryRecord passes on.
        return prefs(context).edit().putString(HISTORY_KEY, array.toString()).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE);
    }
}
