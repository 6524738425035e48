/*
 * Holds one downloadable audio item: id, title, URLs, size, singer, type, local file path and
 * download status. Instances come from JSON through initWithDict, which returns null for a null
 * object, or from the empty constructor plus setters. Equality rests only on the download URL
 * compared without case, and hashCode folds case to match. clone copies every field into a new
 * instance. Some values are derived on request: getMusicExtension fills in and stores a missing
 * extension, getDescription builds a display line, and isBTDownload picks out magnet or "bt"
 * items.
 */
package com.brinedor.videoDownloadSimple;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.brinedor.jsonparse.JSONUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

import org.json.JSONObject;

public class MusicModel implements Serializable {

    //music id
    private String mid = "";

    //music title
    private String title = "";

    //music play url
    private String playUrl = "";

    //music icon url
    private String iconUrl = "";

    //music download url
    private String downloadUrl = "";

    /**
     * Path of the downloaded file on the device, read by getRealFileName; it starts empty,
     * including after parsing.
     */
    private String nativeFileUrl = "";

    //music download status
    private MusicDownloadStatus status = MusicDownloadStatus.NORMAL;

    // music play time length
    public int length = 0;

    // music file size string
    public String size = "";

    // music download source site string
    public String source = "";

    // music singer
    public String singer = "";

    // music mime type extension mime type
    public String musicMimeType = "mp3";

    /**
     * Empty by default and filled lazily by getMusicExtension; JSON parsing sets it to "mp3" when
     * the key is missing.
     */
    public String musicExtension = "";

    // whether musicModel need redirect to play
    public boolean isNeedRedirect = true;

    // uploader
    public String uploader = "";

    /**
     * 下载任务ID
     */
    public long     downloadId = 0;

    /**
     * Download states; both constructors leave a model at NORMAL.
     */
    public enum MusicDownloadStatus {
        NORMAL,
        DOWNLOADING,
        SUCCESS,
        FAILURE,
        SUSPEND
    }

    public MusicModel(){
    }

    /**
     * Private, so parsing goes through initWithDict's null check; each missing key takes the
     * default given in its call. need_redirect defaults to false here, while a model from the
     * empty constructor starts with true.
     */
    private MusicModel(JSONObject dict) {
        if(dict != null){
            mid = JSONUtils.getString(dict, "id", "");
            title = JSONUtils.getString(dict, "title", "");
            length = JSONUtils.getInt(dict, "duration", 0);
            size =  JSONUtils.getString(dict, "size", "");
            musicMimeType =  JSONUtils.getString(dict, "type", "mp3");
            singer = JSONUtils.getString(dict, "singer", "");
            playUrl = JSONUtils.getString(dict, "url", "");
            iconUrl = JSONUtils.getString(dict, "icon", "");
            downloadUrl = JSONUtils.getString(dict, "download", "");
            source = JSONUtils.getString(dict, "source", "");
            uploader = JSONUtils.getString(dict, "uploader", "");
            isNeedRedirect = JSONUtils.getBoolean(dict, "need_redirect", false);
            musicExtension = JSONUtils.getString(dict, "extension", "mp3");
            nativeFileUrl = "";
            status = MusicDownloadStatus.NORMAL;
        }
    }

    public String getMusicExtension() {
        // First takes the title's text after its last dot: "song.m4a" gives "m4a". A dot at index
        // 0, as in ".mp3", is ignored, and "song." yields an empty string, which falls through to
        // the type lookup.
        if (TextUtils.isEmpty(musicExtension) && !TextUtils.isEmpty(title)) {
            int lastDot = title.lastIndexOf('.');
            if (lastDot > 0) {
                musicExtension = title.substring(lastDot + 1);
            }
        }
        // Next treats the stored type as a MIME type, so "audio/mpeg" maps to "mp3". If Android
        // knows no extension for it, the lowercased type itself is used, so "MP3" becomes "mp3".
        // The result is kept in the field for later calls.
        if(TextUtils.isEmpty(musicExtension) && !TextUtils.isEmpty(musicMimeType)) {
            musicExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(musicMimeType);
            if (musicExtension == null) {
                musicExtension = musicMimeType.toLowerCase();
            }
        }
        return musicExtension;
    }

    public void setMusicExtension(String musicExtension) {
        this.musicExtension = musicExtension;
    }

    public boolean isNeedRedirect() {
        return isNeedRedirect;
    }

    public void setNeedRedirect(boolean isNeedRedirect) {
        this.isNeedRedirect = isNeedRedirect;
    }

    public String getUploader() {
        return uploader;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public String getNativeFileUrl() {
        return nativeFileUrl;
    }

    public void setNativeFileUrl(String nativeFileUrl) {
        this.nativeFileUrl = nativeFileUrl;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public MusicDownloadStatus getStatus() {
        return status;
    }

    public void setStatus(MusicDownloadStatus status) {
        this.status = status;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSize() {
        return size;
    }

    public void setMusicMimeType(String musicMimeType) {
        this.musicMimeType = musicMimeType;
    }

    public String getMusicMimeType() {
        return musicMimeType;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getSinger() {
        return singer;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Ordinary items read "singer -- size", e.g. "Artist -- 4.2MB", and a missing singer or size
     * drops that part. BT items show only the size.
     */
    public String getDescription(){
        String result = "";
        if (!this.isBTDownload()) {
            if (!TextUtils.isEmpty(this.getSinger())) {
                result += this.getSinger() + " -- ";
            }
            if (!TextUtils.isEmpty(this.getSize())) {
                result += this.getSize();
            }
        }else{
            if (!TextUtils.isEmpty(this.getSize())) {
                result += this.getSize();
            }
        }
        return result;
    }

    /**
     * 是否bt下载
     * @return
     */
    public boolean isBTDownload() {
        // True when the download URL starts with "magnet" (case-sensitive) or the type is "bt" in
        // any case.
        return (!TextUtils.isEmpty(this.getDownloadUrl()) && this.getDownloadUrl().startsWith("magnet")) || "bt".equalsIgnoreCase(this.getMusicMimeType());
    }

    /**
     * Returns only the name of an existing regular file at nativeFileUrl, and "" when the path
     * does not exist or is a directory.
     */
    public String getRealFileName(){
        File localFile = new File(this.getNativeFileUrl());
        if( localFile.exists() && localFile.isFile()) {
            return localFile.getName();
        }
        return "";

    }


    /**
     * Returns null for a null object, so callers must check the result.
     */
    public static MusicModel initWithDict(JSONObject dict){
        if(dict != null){
            return new MusicModel(dict);
        }
        return null;
    }


    /**
     * Builds a fresh model by copying all sixteen fields; the strings and the enum are immutable,
     * so the copy shares no changeable state with the original.
     */
    @Override
    public MusicModel clone() {
        MusicModel musicModel = new MusicModel();
        musicModel.mid = this.mid;
        musicModel.title = this.title;
        musicModel.length = this.length;
        musicModel.size = this.size;
        musicModel.musicMimeType = this.musicMimeType;
        musicModel.singer = this.singer;
        musicModel.playUrl = this.playUrl;
        musicModel.iconUrl = this.iconUrl;
        musicModel.source = this.source;
        musicModel.uploader = this.uploader;
        musicModel.isNeedRedirect = this.isNeedRedirect;
        musicModel.downloadId = this.downloadId;
        musicModel.nativeFileUrl = this.nativeFileUrl;
        musicModel.status = this.status;
        musicModel.downloadUrl = this.downloadUrl;
        musicModel.musicExtension = this.musicExtension;
        return musicModel;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MusicModel) {
            MusicModel musicModel = (MusicModel)obj;
            return this.getDownloadUrl().equalsIgnoreCase(musicModel.getDownloadUrl());
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Case-folded like equals, so equal models hash alike.
        return this.getDownloadUrl().toLowerCase(Locale.ROOT).hashCode();
    }
}
