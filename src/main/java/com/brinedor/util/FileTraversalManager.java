/*
 * Classifies file names by lowercase suffix against fixed extension lists and recursively gathers
 * media files below a directory. getListFiles filters each directory listing with isMediaType
 * while letting every subdirectory through, then recurses into those subdirectories and flattens
 * the results into one list.
 */
package com.brinedor.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class FileTraversalManager {
	/**
	 * This is the broadest list and the one getListFiles uses. Entries are compared with the
	 * lowercased name, so each must be lowercase to match.
	 */
	private final static String[] mediaExtension = { ".mp3", ".3gp", ".3gpp",
			".mp4", ".m4a", ".aac", ".ts", ".flac", ".mid", ".xmf", ".mxmf",
			".rtttl", ".rtx", ".ota", ".imy", ".ogg", ".mkv", ".wav", ".mkv",
			".webm", ".flv", ".swf", ".rmvb", ".avi", ".mov", ".wma", ".mobi",
			".mpeg", ".mpg", ".mpga" ,".rm"};
	
	/**
	 * Includes ".amr", which is absent from mediaExtension, so such a file passes
	 * isSuppirtPlayType but is never collected by getListFiles.
	 */
	private final static String[] supportPlayExtension = { ".mp3", ".m4a", ".ogg",
			".wav", ".aac", ".amr", ".wma" };

	private final static String[] audioExtension = { ".mp3", ".aac", ".ts", ".flac",
			".mid", ".xmf", ".mxmf", ".rtttl", ".rtx", ".ota", ".imy", ".ogg",
			".wav", ".wma", ".mobi", ".mpeg", ".mpg", ".mpga" };

	private final static String[] videoExtension = { ".3gp", ".3gpp", ".mp4",
			".m4a", ".mkv", ".wav", ".mkv", "rmvb", "avi", ".webm", ".flv",
			".swf", ".mov", ".rm" };
	
	public static boolean isAudioMediaType(String fileName){
		boolean result = false;
		if(!TextUtils.isEmpty(fileName)){
			for(String type : audioExtension){
				// This is a suffix test on the lowercased name: "Song.MP3" matches ".mp3", while
				// "song.mp3.part" does not. A name such as "a.wav" counts as both audio and video
				// here.
				if(fileName.toLowerCase().endsWith(type)){
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	public static boolean isVideoMediaType(String fileName){
		boolean result = false;
		if(!TextUtils.isEmpty(fileName)){
			for(String type : videoExtension){
				if(fileName.toLowerCase().endsWith(type)){
					result = true;
					break;
				}
			}
		}
		
		return result;
	}

	public static boolean isMediaType(String fileName) {
		boolean result = false;
		if(!TextUtils.isEmpty(fileName)) {
			for (String type : mediaExtension) {
				if (fileName.toLowerCase().endsWith(type)) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	public static ArrayList<File> getListFiles(File parentDir) {
		ArrayList<File> inFiles = new ArrayList<File>();
		File[] files = parentDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Directories are accepted whatever their name so the loop below can descend into
				// them; plain files must carry a media extension.
				String path = dir.getAbsolutePath() + "/" + filename;
				File file = new File(path);
				if (file.isDirectory()) {
					return true;
				}
				return isMediaType(filename);
			}
		});
		// listFiles returns null for unreadable directories
		if (files == null) {
			return inFiles;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Depth-first: a subdirectory's files are appended in place of the subdirectory,
				// which is not added itself.
				inFiles.addAll(getListFiles(file));
			} else {
				inFiles.add(file);
			}
		}

		return inFiles;
	}
	
	public static boolean isSuppirtPlayType(String fileName){
		boolean result = false;
		if(!TextUtils.isEmpty(fileName)){
			for(String type : supportPlayExtension){
				if(fileName.toLowerCase().endsWith(type)){
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
}
