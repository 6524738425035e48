/*
 * A FileCache whose root directory lives under a dot-named folder on external storage, with one
 * subfolder per tag.
 */
package com.brinedor.CustomCodeBox;

import android.content.Context;
import android.os.Environment;

import com.brinedor.videoPlayer.util.FileCache;

import java.io.File;

public class TemplateFileCache extends FileCache {
    public static final String TEMP_RES_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.com.brinedor.videoplayer/";

    public TemplateFileCache(Context context, String tag) {
        super(context, tag);
    }

    @Override
    protected String createRootDir(Context context, String tag) {
        // mkdirs creates any missing parent folders along with the tag folder.
        String rootDir = TEMP_RES_DIR + "/" + tag;
        File file = new File(rootDir);
        file.mkdirs();
        return rootDir;
    }

    /**
     * Returns the inherited rootDir field.
     */
    public String getRootDir() {

        return rootDir;
    }
}
