package com.brinedor.commonlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.brinedor.videoDownloadSimple.MusicDownloadApp;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_PAUSED;
import static android.app.DownloadManager.STATUS_RUNNING;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;

/**
 * Downloads URLs into public storage directories, one background thread per transfer, and reports
 * each transfer's state by id on the main thread. A paused or failed transfer resumes with an
 * HTTP Range request from the length of its partial file. Each id's URL, file and state are kept
 * in the app's SharedPreferences, so ids stay valid after a restart; a transfer that was running
 * when the process ended comes back paused.
 */
public class DownloadUtil {

    public interface DownloadStateLisrener {
        void onPaused(long downloadId);

        void onResumed(long downloadId);

        void onCompleted(long downloadId);

        void onFailed(long downloadId);

        void onProgressUpdate(long downloadId, int downloadSize, int totalSize, float speed_kbps);
    }

    private static final int PROGRESS_INTERVAL_MS = 500;
    private static final int TIMEOUT_MS = 30000;
    private static final int BUFFER_SIZE = 8192;

    private static final String PREFS_NAME = "download_util";
    private static final String KEY_NEXT_ID = "next_id";

    private static DownloadUtil instance = null;

    private final Handler mHandler;
    private final SharedPreferences mPrefs;
    private final List<DownloadStateLisrener> mListeners = new CopyOnWriteArrayList<>();
    private final Map<Long, Task> mTasks = new HashMap<>();
    /** Starts at 1: a MusicModel that never got an id holds 0. */
    private long mNextId = 1;

    private static class Task {
        final long id;
        final String url;
        final File file;
        int status;
        /** Bumped on every pause and resume; a worker whose generation is stale stops quietly. */
        int generation;
        Thread worker;
        /** Set by removeDownload: the worker deletes the file once it is done with it. */
        boolean removed;

        Task(long id, String url, File file) {
            this.id = id;
            this.url = url;
            this.file = file;
        }
    }

    public static synchronized DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil(MusicDownloadApp.getContext());
        }
        return instance;
    }

    private DownloadUtil(Context context) {
        mHandler = new Handler(context.getMainLooper());
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mNextId = mPrefs.getLong(KEY_NEXT_ID, 1);
        for (String key : mPrefs.getAll().keySet()) {
            if (key.endsWith(".status")) {
                long id = Long.parseLong(key.substring(0, key.length() - ".status".length()));
                Task task = new Task(id, mPrefs.getString(id + ".url", ""),
                        new File(mPrefs.getString(id + ".file", "")));
                int status = mPrefs.getInt(key, STATUS_FAILED);
                // No thread of this process runs it: it waits for resumeDownload.
                task.status = status == STATUS_RUNNING ? STATUS_PAUSED : status;
                mTasks.put(id, task);
            }
        }
    }

    public void addDownloadStateLisrener(DownloadStateLisrener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Starts downloading url into the public directory dirType under fileName. Returns the new
     * download's id, or -1 when the URL is empty or the directory cannot be made. Title and singer
     * only describe the download.
     */
    public long download(String title, String singer, String url, String dirType, String fileName) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        File dir = Environment.getExternalStoragePublicDirectory(dirType);
        if (!dir.exists() && !dir.mkdirs()) {
            return -1;
        }
        synchronized (this) {
            Task task = new Task(mNextId++, url, new File(dir, fileName));
            mTasks.put(task.id, task);
            start(task, false);
            mPrefs.edit().putLong(KEY_NEXT_ID, mNextId).putString(task.id + ".url", url)
                    .putString(task.id + ".file", task.file.getPath())
                    .putInt(task.id + ".status", task.status).apply();
            return task.id;
        }
    }

    /** Stops a running transfer, keeping its partial file. */
    public boolean pauseDownload(long downloadId) {
        synchronized (this) {
            Task task = mTasks.get(downloadId);
            if (task == null || task.status != STATUS_RUNNING) {
                return false;
            }
            task.status = STATUS_PAUSED;
            task.generation++;
            save(task);
        }
        post(downloadId, STATUS_PAUSED);
        return true;
    }

    /**
     * Continues a paused or failed transfer from the end of its partial file. True as well for a
     * transfer that is already running.
     */
    public boolean resumeDownload(long downloadId) {
        synchronized (this) {
            Task task = mTasks.get(downloadId);
            if (task == null || task.status == STATUS_SUCCESSFUL) {
                return false;
            }
            if (task.status != STATUS_RUNNING) {
                // Posted before the worker starts, so it reaches the listeners ahead of its reports.
                post(downloadId, STATUS_RUNNING);
                start(task, true);
                save(task);
            }
            return true;
        }
    }

    /** Stops a transfer, deletes its partial file and forgets the id. */
    public boolean removeDownload(long downloadId) {
        Task task;
        synchronized (this) {
            task = mTasks.remove(downloadId);
            if (task == null) {
                return false;
            }
            task.generation++;
            task.removed = true;
            mPrefs.edit().remove(downloadId + ".url").remove(downloadId + ".file")
                    .remove(downloadId + ".status").apply();
        }
        task.file.delete();
        return true;
    }

    /**
     * One of android.app.DownloadManager.STATUS_RUNNING, STATUS_PAUSED, STATUS_SUCCESSFUL,
     * STATUS_FAILED; -1 for an id never handed out or removed.
     */
    public synchronized int queryDownloadStatus(long downloadId) {
        Task task = mTasks.get(downloadId);
        return task != null ? task.status : -1;
    }

    /** Caller holds the lock. */
    private void start(final Task task, final boolean resume) {
        final int generation = ++task.generation;
        final Thread previous = task.worker;
        task.status = STATUS_RUNNING;
        task.worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // A paused worker may still be inside a read; it must be done with the file first.
                if (previous != null) {
                    try {
                        previous.join();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                transfer(task, generation, resume);
            }
        }, "DownloadUtil-" + task.id);
        task.worker.start();
    }

    private synchronized boolean isGeneration(Task task, int generation) {
        return task.generation == generation;
    }

    private synchronized boolean isCurrent(Task task, int generation) {
        return task.generation == generation && task.status == STATUS_RUNNING;
    }

    private void transfer(Task task, int generation, boolean resume) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            long start = resume && task.file.exists() ? task.file.length() : 0;
            connection = (HttpURLConnection) new URL(task.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (start > 0) {
                connection.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = connection.getResponseCode();
            if (code == 416 && start > 0) {
                // Nothing left beyond the partial file: it is already whole.
                finish(task, generation, STATUS_SUCCESSFUL);
                return;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            if (code == HttpURLConnection.HTTP_OK) {
                // The server ignored the range and sends the whole file again.
                start = 0;
            }
            long length = connection.getContentLengthLong();
            long total = length >= 0 ? start + length : -1;

            in = connection.getInputStream();
            out = new FileOutputStream(task.file, start > 0);
            byte[] buffer = new byte[BUFFER_SIZE];
            long done = start;
            long lastTime = SystemClock.elapsedRealtime();
            long lastDone = done;
            float kbps = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (!isCurrent(task, generation)) {
                    return;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = SystemClock.elapsedRealtime();
                if (now - lastTime >= PROGRESS_INTERVAL_MS) {
                    kbps = (done - lastDone) / 1024f / ((now - lastTime) / 1000f);
                    postProgress(task, generation, done, total, kbps);
                    lastTime = now;
                    lastDone = done;
                }
            }
            out.flush();
            if (total >= 0 && done < total) {
                throw new IOException("connection closed at " + done + " of " + total);
            }
            postProgress(task, generation, done, total >= 0 ? total : done, kbps);
            finish(task, generation, STATUS_SUCCESSFUL);
        } catch (IOException | RuntimeException e) {
            finish(task, generation, STATUS_FAILED);
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (this) {
                if (task.removed) {
                    task.file.delete();
                }
            }
        }
    }

    private void finish(Task task, int generation, int status) {
        synchronized (this) {
            if (task.generation != generation || task.status != STATUS_RUNNING) {
                return;
            }
            task.status = status;
            save(task);
        }
        post(task.id, status);
    }

    /** Caller holds the lock. */
    private void save(Task task) {
        mPrefs.edit().putInt(task.id + ".status", task.status).apply();
    }

    private void postProgress(final Task task, final int generation, final long done, final long total,
                              final float kbps) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dropped when the transfer was paused (or paused and resumed) in the meantime.
                if (!isGeneration(task, generation)) {
                    return;
                }
                for (DownloadStateLisrener listener : mListeners) {
                    listener.onProgressUpdate(task.id, (int) done, (int) total, kbps);
                }
            }
        });
    }

    /** Reports a change of state: RUNNING as resumed, the others as their own callback. */
    private void post(final long downloadId, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadStateLisrener listener : mListeners) {
                    switch (status) {
                        case STATUS_RUNNING:
                            listener.onResumed(downloadId);
                            break;
                        case STATUS_PAUSED:
                            listener.onPaused(downloadId);
                            break;
                        case STATUS_SUCCESSFUL:
                            listener.onCompleted(downloadId);
                            break;
                        default:
                            listener.onFailed(downloadId);
                            break;
                    }
                }
            }
        });
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
