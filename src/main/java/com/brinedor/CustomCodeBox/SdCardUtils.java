package com.brinedor.CustomCodeBox;

import android.os.Environment;

import java.io.File;

public class SdCardUtils {

    /** Free bytes on the primary external storage. */
    public static long getSDFreeSize() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the path lies on the primary (built-in) external storage; false for a removable
     * card or any other place.
     */
    public static boolean videoIsInlaySDCard(String path) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String filePath = new File(path).getAbsolutePath();
        return filePath.equals(root) || filePath.startsWith(root + "/");
    }
}
