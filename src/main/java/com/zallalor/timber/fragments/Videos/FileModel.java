/*
 * Holds one file-browser entry: name, path, size text, and flags for a directory or the
 * parent-directory row. The two shorter constructors fill size with "" and parentDir with false.
 * mimeType is set by callers; each is* check lowercases it and tests its prefix, so "Audio/MPEG"
 * counts as audio.
 */
package com.zallalor.timber.fragments.Videos;

public class FileModel  {
    public boolean isDirectory = false;
    public String size = "";
    public boolean isParentDir = false;
    public String mimeType = null;
    public String name ;
    public String path ;

    public FileModel(String paramName, String paramPath, boolean paramIsDirectory, String paramSize, boolean parentDir){
        this.name = paramName;
        this.path = paramPath;
        this.isDirectory =  paramIsDirectory;
        this.size = paramSize;
        this.isParentDir = parentDir;
    }
    public FileModel(String paramName, String paramPath, boolean paramIsDirectory){
        this(paramName , paramPath, paramIsDirectory,"",false);

    }
    public FileModel(String paramName, String paramPath, boolean paramIsDirectory, String size){
        this(paramName , paramPath, paramIsDirectory,size,false);
    }
    /**
     * Returns false while mimeType is null, as do the other three checks.
     */
    public boolean isAudio(){
        return mimeType != null && mimeType.toLowerCase().startsWith("audio");
    }
    public boolean isVideo(){
        return mimeType != null && mimeType.toLowerCase().startsWith("video");
    }
    public boolean isPicture(){
        return mimeType != null && mimeType.toLowerCase().startsWith("image");
    }
    public boolean isText(){
        return mimeType != null && mimeType.toLowerCase().startsWith("text");
    }
}
