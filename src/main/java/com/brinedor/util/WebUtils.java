/*
 * Tells whether a MIME type is in a fixed list of downloadable audio, video and related types. The
 * class is used only statically, since its constructor throws.
 */
package com.brinedor.util;

import android.text.TextUtils;

public class WebUtils {
	
	private final static String[] mimeTypes = new String[]{
		"video/avi",
		"application/x-troff-msvideo",
		"video/msvideo",
		"video/x-msvideo",
		"audio/mpeg3",
		"audio/x-mpeg-3",
		"video/mpeg",
		"video/x-mpeg",
		"audio/x-aiff",
		"application/x-bittorrent",
		"video/x-m4v",
		"audio/x-ms-wma",
		"audio/midi",
		"audio/mp4",
		"video/mp4",
		"application/mp4", 
		"audio/x-wav",
		"audio/mpeg",
	};
	
	private WebUtils() throws InstantiationException {
		throw new InstantiationException("This class is not created for instantiation");
	}
	
	public static boolean isDownloadMediaType(String mimeType){
		boolean result = false;
		if(!TextUtils.isEmpty(mimeType)){
			for(String type : mimeTypes){
				// Whole-string, case-insensitive match: "VIDEO/MP4" matches, but "video/mp4;
				// codecs=avc1" does not.
				if(mimeType.equalsIgnoreCase(type)){
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
}
