/*
 * Resolves musicpleer.co page URLs through a remote JSON API into download models. A URL with #!
 * carries search text that goes to a search endpoint, and each search result's id is then fetched
 * from a details endpoint; a URL with a bare # carries one id that goes straight to the details
 * endpoint. Both paths build models the same way from the song object of a details response:
 * download URL, a file extension taken from it, a title and a size string. Each public method
 * returns null rather than an empty list.
 */
package com.brinedor.webhtmlparse;

import android.webkit.MimeTypeMap;

import com.brinedor.commonlibrary.util.URLUtil;
import com.brinedor.jsonparse.JSONUtils;
import com.brinedor.util.MusicTimeUtils;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebParseMusicpleerco extends WebParseObject {

	@Override
	public ArrayList<MusicModel> getSpecialMatchRuleMusicList(String urlPath){
		
	    //http://musicpleer.co/#!You%20Are%20Not%20Alone
	    //http://musicpleer.co/#57f3f331e3

		ArrayList<MusicModel> musicList = null;

		// The do-while(false) gives an exit point: continue jumps to the false condition and
		// leaves the block, so a null or empty URL falls through to the null return.
		do {
		    if (urlPath == null || urlPath.length() == 0) {
                continue;
            }
		    
	        // The #! form is tested first because such a URL also contains musicpleer.co/#;
	        // swapping the tests would send search text to the details endpoint.
	        if (urlPath.toLowerCase().contains("musicpleer.co/#!")) {                                
	                                 
                // indexOf finds the first ! anywhere in the URL; for ...#!You%20Are%20Not%20Alone
                // the query is You%20Are%20Not%20Alone, placed into the request as is and so still
                // percent-encoded.
                int index = urlPath.indexOf("!");
                String keyString = urlPath.substring(index+1);
                
                
                String getUrl = String.format("http://databrainz.com/api/search_api.cgi?qry=%s&format=json", keyString);
                musicList = getMusicListPage(getUrl);
	        }
	        else if (urlPath.toLowerCase().contains("musicpleer.co/#")){
                
	            // Everything after the first # becomes the id, including any later text in the
	            // URL.
	            int index = urlPath.indexOf("#");
                String pageId = urlPath.substring(index+1);
                
	            String getUrl = String.format("http://databrainz.com/api/data_api_new.cgi?id=%s&format=json", pageId);
	            musicList = getMusicDescPage(getUrl);
	        }
	    
		}while(false);	

	    
	    // 不要把没有内容的返回出去
        if (musicList == null || musicList.size() <= 0) {
            musicList = null;
        }
        
        return musicList;
	    
	}
	
	
	/**
	 * Fetches the search JSON and, for each result with a non-empty url field, makes one more
	 * request to the details endpoint with that value as the id, so n results cost n+1 requests.
	 * Results lacking a url field, a song object or a download URL are skipped.
	 */
	public ArrayList<MusicModel> getMusicListPage(String urlPath) {
	    
	    String searchPageStr = getWebHtmlContent(urlPath);
	    
	    ArrayList<MusicModel> musicList = new ArrayList<MusicModel>();
	    
	    try {
	        // A search page that does not parse returns null; a details page that does not parse
	        // skips that one result.
	        JSONObject jsonObject = new JSONObject(searchPageStr);
	        
	        if (jsonObject != null) {
	            
	            JSONArray resonseDatas = JSONUtils.getJSONArray(jsonObject, "results", null);
	            
	            if (resonseDatas != null && resonseDatas.length() > 0) {
	                
	                for (int i = 0; i < resonseDatas.length(); i++) {
	                    
	                    JSONObject dataDict = JSONUtils.getJsonArrayItem(resonseDatas, i);
	                    
	                    if (dataDict != null) {
	                        
	                        String pageUrl = JSONUtils.getString(dataDict,"url",null);
	                       
	                        if (pageUrl != null && pageUrl.length() > 0) {
	                            
	                            
	                            String getUrl = String.format("http://databrainz.com/api/data_api_new.cgi?id=%s&format=json", pageUrl);
	                            String descpageStr = getWebHtmlContent(getUrl);
	                            
	                            JSONObject descjsonobject = null;
	                            try {
	                                descjsonobject = new JSONObject(descpageStr);
	                            } catch (Exception e) {
	                                e.printStackTrace();
	                            }
	                            if (descjsonobject != null) {
	                                
	                                JSONObject descdataDict = JSONUtils.getJSONObject(descjsonobject,"song", null);
	                                
	                                if (descdataDict != null) {
	                                    String downurl = JSONUtils.getString(descdataDict, "url", null);
	                                    
	                                    if (downurl == null || downurl.length() == 0) {
	                                        continue;
	                                    }
	                                    MusicModel music = new MusicModel();
	                                    
	                                    music.setDownloadUrl(downurl);
	                                    
	                                    String title = JSONUtils.getString(descdataDict, "title", "");
	                                    String artist = JSONUtils.getString(descdataDict, "artist", "");
	                                    
	                                    
	                                    MimeTypeMap mime = MimeTypeMap.getSingleton();
	                                    // The extension comes from the end of the download URL;
	                                    // when there is none, for example a URL ending in /stream,
	                                    // mp3 is assumed.
	                                    String extension = mime.getFileExtensionFromUrl(downurl);
	                                    if (extension == null || extension.length() == 0) {
	                                        extension = "mp3";
	                                    }
	                                    
	                                    
	                                    // The file name guessed from the download URL is
	                                    // preferred; only when it is null or empty is the title
	                                    // built as title, space, artist, dot, extension, e.g. Song
	                                    // Band.mp3 for title Song, artist Band and no extension in
	                                    // the URL.
	                                    String titlename = URLUtil.guessFileName(downurl, null, null);
	                                    
	                                    if (titlename != null && titlename.length() != 0) {
	                                        
	                                        music.setTitle(titlename);                  
	                                        
	                                    }
	                                    else {
	                                        titlename = title + " " + artist + "." + extension;
	                                        music.setTitle(titlename);
	                                    }
	                                    
                                        music.setNeedRedirect(false);        
                                        music.setMusicExtension(extension);
                                        music.setMusicMimeType(extension);
	                                    
	                                    
	                                    
	                                    // A missing size reads as 0 and is still passed to
	                                    // bytes2kb, so each model gets whatever string bytes2kb
	                                    // returns for 0.
	                                    int sizeBytes = JSONUtils.getInt(descdataDict, "size", 0);
	                                    String sizestr = MusicTimeUtils.bytes2kb(sizeBytes);
	                                    music.setSize(sizestr);
	                                    musicList.add(music);
	                                }
	                            }
	                        }
	                        
	                    }
	                }
	                
	            }
	            
	        }
	        
	    } catch (Exception ex) {
	        
	        // An exception part-way through the results is only logged; models already added stay
	        // in the list and are returned.
	        ex.printStackTrace();
	        
	    }
	    
	    // 不要把没有内容的返回出去
        if (musicList.size() <= 0) {
            musicList = null;
        }
    
        return musicList;
	    
	    
	}
	
	
	/**
	 * Fetches one details page and builds at most one model; a missing song object or download
	 * URL, or any parse error, ends with null.
	 */
	public ArrayList<MusicModel> getMusicDescPage(String urlPath) {
	    
	    ArrayList<MusicModel> musicList = new ArrayList<MusicModel>();
	           
	    String descpageStr = getWebHtmlContent(urlPath);
	    
	    JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(descpageStr);

            JSONObject descdataDict = JSONUtils.getJSONObject(jsonobject,"song", null);
            
            if (descdataDict != null) {
                String downurl = JSONUtils.getString(descdataDict, "url", null);
                
                if (downurl == null || downurl.length() == 0) {
                    
                    return null;
                }
                MusicModel music = new MusicModel();
                
                music.setDownloadUrl(downurl);
                
                String title = JSONUtils.getString(descdataDict, "title", "");
                String artist = JSONUtils.getString(descdataDict, "artist", "");
        
        
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String extension = mime.getFileExtensionFromUrl(downurl);
                if (extension == null || extension.length() == 0) {
                    extension = "mp3";
                }
                
              
                String titlename = URLUtil.guessFileName(downurl, null, null);
                
                if (titlename != null && titlename.length() != 0) {
                    
                    music.setTitle(titlename);                  
                    
                }
                else {
                    titlename = title + " " + artist + "." + extension;
                    music.setTitle(titlename);
                }
                
                titlename = title + " " + artist + "." + extension;
                music.setTitle(titlename);
                
                music.setNeedRedirect(false);
                music.setMusicExtension(extension);
                music.setMusicMimeType(extension);

                int sizeBytes = JSONUtils.getInt(descdataDict, "size", 0);
                String sizestr = MusicTimeUtils.bytes2kb(sizeBytes);
                music.setSize(sizestr);
                musicList.add(music);
            }
            
        } catch (Exception ex) {
           
            ex.printStackTrace();
            
        }
        
        // 不要把没有内容的返回出去
        if (musicList.size() <= 0) {
            musicList = null;
        }
    
        return musicList;
	    
	}
	
}
