package com.brinedor.videoPlayer.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class savePhotoTool {

    /**
     * Writes the bitmap to file, as PNG for a ".png" name and JPEG otherwise. Returns the file's
     * path, or null when it could not be written.
     */
    public static String getPathBySavePhoto(Bitmap bitmap, File file) {
        Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                if (!bitmap.compress(format, 90, out)) {
                    return null;
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }
}
