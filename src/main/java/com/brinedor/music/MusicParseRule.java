/*
 * Holds one media description read from a JSON object: host, type, title, subtitle, a URL array,
 * size and a back URL. initWithDict returns null for a null object. Otherwise each key is read
 * with a default, so missing keys leave empty strings and a null URL array.
 */
package com.brinedor.music;

import com.brinedor.jsonparse.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicParseRule  {
    private String  hostName = "";
    private String  mediaType = "";
    private String  mediaTitle = "";
    private  String  mediaSubTitle = "";
    private  JSONArray  mediaUrl = null;
    private  String   mediaSize= "";
	/**
	 * Unlike the other fields it has no initializer. An instance built with the public constructor
	 * therefore has a null backUrl, while one built from JSON gets an empty string when the key is
	 * absent.
	 */
	private String backUrl;
    
    public  MusicParseRule(){
    	
    }
    
    private MusicParseRule(JSONObject dict) {
    	if(dict != null){   	 		
    		 this.hostName = JSONUtils.getString(dict, "host", "");
    		 this.mediaType = JSONUtils.getString(dict, "type", "");
    		 this.mediaTitle = JSONUtils.getString(dict, "title", "");   		    		
    		 this.mediaUrl =	JSONUtils.getJSONArray(dict, "url", null);
    		 this.mediaSize =JSONUtils.getString(dict, "size", "");
    		 this.backUrl = JSONUtils.getString(dict, "back_url","");
    		 this.mediaSubTitle=JSONUtils.getString(dict, "subtitle", "");    		 
    	}
    }
    
    public  String  getBackUrl(){
    	return  backUrl;
    }
    
    public void  setBackUrl(String backUrl){
    	this.backUrl = backUrl;
    }
    
    public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public String getMediaType() {
		return mediaType;
	}
	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}
	public String getMediaTitle() {
		return mediaTitle;
	}
	public void setMediaTitle(String mediaTitle) {
		this.mediaTitle = mediaTitle;
	}
 
 
	public JSONArray getMediaUrl() {
		return mediaUrl;
	}
	public void setMediaUrl(JSONArray mediaUrl) {
		this.mediaUrl = mediaUrl;
	}
 
	public String getMediaSize() {
		return mediaSize;
	}
	public void setMediaSize(String mediaSize) {
		this.mediaSize = mediaSize;
	}
	
	public String getMediaSubTitle() {
		return mediaSubTitle;
	}
	
	public void setMediaSubTitle(String mediaSubTitle) {
		this.mediaSubTitle = mediaSubTitle;
	}	  
	 
	public static MusicParseRule initWithDict(JSONObject dict) {
		if (dict != null) 
			return new MusicParseRule(dict);
		else 
			return null;
	}

}
