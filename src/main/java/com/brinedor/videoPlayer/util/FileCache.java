/*
 * Stores string values as files, one per key, in a folder named by the tag under the app's cache
 * directory. put and get pass the bytes through an ObjectSerializer, so a value must be read with
 * a serializer that matches the one used to write it. A key that was never written reads as null,
 * not as an error.
 */
package com.brinedor.videoPlayer.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A small key/value store: one file per key under rootDir.
 */
public class FileCache {

    protected String rootDir;

    public FileCache(Context context, String tag) {
        rootDir = createRootDir(context, tag);
    }

    protected String createRootDir(Context context, String tag) {
        File dir = new File(context.getCacheDir(), tag);
        // The result of mkdirs is ignored, since it is also false when the folder already exists.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public void put(String key, String value, ObjectSerializer serializer) throws IOException {
        File dir = new File(rootDir);
        // The folder is created again here because the system may clear the cache directory after
        // the constructor has run.
        dir.mkdirs();
        // written beside the target first, so a failed write leaves the old value in place
        File tmp = new File(dir, key + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(serializer.serialize(value));
        } finally {
            out.close();
        }
        File target = new File(dir, key);
        // When the rename fails, the temporary file is removed so that no stray .tmp file remains.
        // Any earlier value under this key stays readable.
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("could not write " + target);
        }
    }

    public Object get(String key, ObjectSerializer serializer) throws IOException {
        File file = new File(rootDir, key);
        if (!file.exists()) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // The whole file is gathered in memory before decoding, because the serializer takes
            // one complete byte array.
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return serializer.deserialize(bytes.toByteArray());
        } finally {
            in.close();
        }
    }
}
