package com.zallalor.timber.fragments;

/**
 * Model class for Files Folders
 */

class FileModel {

    /**
     * The file / folder name
     */
    public String name;

    /**
     * The file path
     */
    public String path;

    /**
     * Is directory flag
     */
    public boolean isDirectory = false;

    /**
     * The formatted file size string
     */
    public String size = "";

    /**
     * Flag to indicate whether this is a parent directory
     */
    public boolean isParentDir = false;

    /**
     * Stores this file or folder media type
     */
    public String mimeType = null;

    /**
     * Full constructor; the other two default size to "" and isParentDir to false.
     */
    public FileModel(String name, String path, boolean isDirectory, String size, boolean isParentDir) {
        this.name = name;
        this.path = path;
        this.isDirectory = isDirectory;
        this.size = size;
        this.isParentDir = isParentDir;
    }

    public FileModel(String name, String path, boolean isDirectory) {
        this(name, path, isDirectory, "", false);
    }

    public FileModel(String name, String path, boolean isDirectory, String size) {
        this(name, path, isDirectory, size, false);

    }

    /**
     * Check if is Audio
     *
     * @return {@link boolean}
     */
    public boolean isAudio() {
        // Compares the MIME prefix without regard to case, so "Audio/MPEG" counts as audio. A null
        // mimeType is never audio, and the other type checks behave the same way.
        return mimeType != null && mimeType.toLowerCase().startsWith("audio");
    }

    /**
     * Check if is Video
     *
     * @return {@link boolean}
     */
    public boolean isVideo() {
        return mimeType != null && mimeType.toLowerCase().startsWith("video");
    }

    /**
     * Check if is Image
     *
     * @return {@link boolean}
     */
    public boolean isPicture() {
        return mimeType != null && mimeType.toLowerCase().startsWith("image");
    }

    public boolean isText() {
        return mimeType != null && mimeType.toLowerCase().startsWith("text");
    }
}
