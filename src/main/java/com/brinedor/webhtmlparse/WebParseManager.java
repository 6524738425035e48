/*
 * Chooses how a URL is parsed: a fixed chain of host-name substrings picks a site-specific parser,
 * and any other URL goes to the white-list parser when it contains an entry of the global white
 * list, or else to the shared common-rule parser. It also holds the static rule list that
 * rule-based parsers such as WebParseInstagram and WebParseKatcr read, and those return null until
 * setRuleList has supplied rules. A new parser object is made for each call, and its result, which
 * may be null, is returned unchanged.
 */
package com.brinedor.webhtmlparse;

import android.util.Log;

import com.brinedor.music.MusicParseRule;
import com.brinedor.util.GlobalData;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.util.ArrayList;

public class WebParseManager {


    //----------------------------------------------------------
    private static ArrayList<MusicParseRule> ruleList = null;
    
    public static ArrayList<MusicParseRule> getRuleList() {
        return ruleList;
    }

    
    public static void setRuleList(ArrayList<MusicParseRule> ruleList) {
        WebParseManager.ruleList = ruleList;
    }
    
    //----------------------------------------------------------
    private static final String DAILYMOTION_HOST_URL = "dailymotion.com";
    
    private static final String EXTRATORRENTCC_HOST_URL = "extratorrent.cc";

    private static final String INSTAGRAM_HOST_URL = "instagram.com";
    
    private static final String VIMEO_HOST_URL = "vimeo.com";
    
    private static final String FACEBOOK_HOST_URL = "facebook.com";
    
    private static final String TUMBLR_HOST_URL = "tumblr.com";
    
    private static final String TED_HOST_URL = "ted.com";
    
    private static final String KATCR__HOST_URL = "kat.cr";
    
    private static final String TUNEPK_HOST_URL = "tune.pk";
    
    private static final String HD9IN_HOST_URL = "hd9.in";
    
    private static final String HDKINGCO_HOST_URL = "hdking.co";
    
    private static final String SHARED4_HOST_URL = "4shared.com";
    
    /**
     * Unlike the other host strings this one ends with a slash, so only a URL with a slash right
     * after the host, as in musicpleer.co/#..., reaches this branch.
     */
    private static final String MUSICPLEERCO_HOST_URL = "musicpleer.co/";
    
    //----------------------------------------------------------
    
    public static ArrayList<MusicModel> parseWebHtml(String urlPath) {

        Log.v("WebParseManager", "WebParseManager ->" + urlPath );
        
        ArrayList<MusicModel> musicList = null;
        
        
        // Each branch lowercases the URL before its substring test, so host matching ignores case;
        // the tests run in this order and the first hit wins, so a URL that also carries a later
        // host string, say in a query parameter, goes to the earlier branch.
        if (urlPath.toLowerCase().contains(DAILYMOTION_HOST_URL)) {
            WebParseDailyMotion dailyMotion = new WebParseDailyMotion();
            musicList = dailyMotion.getSpecialMatchRuleMusicList(urlPath);
        }
        else if (urlPath.toLowerCase().contains(EXTRATORRENTCC_HOST_URL)) {
            WebParseExtraTorrentCC extratorrentcc = new WebParseExtraTorrentCC();
            musicList = extratorrentcc.getSpecialMatchRuleMusicList(urlPath);
        }
        else if (urlPath.toLowerCase().contains(INSTAGRAM_HOST_URL)) {
            
            WebParseInstagram instagram = new WebParseInstagram();
            musicList = instagram.getSpecialMatchRuleMusicList(urlPath);
        }
        else if (urlPath.toLowerCase().contains(VIMEO_HOST_URL)) {
            
            WebParseVimeo vimeo = new WebParseVimeo();
            musicList = vimeo.getSpecialMatchRuleMusicList(urlPath);
        }
        else if (urlPath.toLowerCase().contains(FACEBOOK_HOST_URL)) {
            
            WebParseFacebook facebook = new WebParseFacebook();
            musicList = facebook.getSpecialMatchRuleMusicList(urlPath);
        }
        else if (urlPath.toLowerCase().contains(TUMBLR_HOST_URL)) {
            
            WebParseTumblr tumblr = new WebParseTumblr();
            musicList = tumblr.getSpecialMatchRuleMusicList(urlPath);
        }
        else if (urlPath.toLowerCase().contains(TED_HOST_URL)) {
            
            WebParseTed ted = new WebParseTed();
            musicList = ted.getSpecialMatchRuleMusicList(urlPath);
        }
        else if (urlPath.toLowerCase().contains(KATCR__HOST_URL)) {
            
            WebParseKatcr katcr = new WebParseKatcr();
            musicList = katcr.getSpecialMatchRuleMusicList(urlPath);
        }
        else if (urlPath.toLowerCase().contains(TUNEPK_HOST_URL)) {
            
            WebParseTune tunePK = new WebParseTune();
            musicList = tunePK.getSpecialMatchRuleMusicList(urlPath);
        }
        else if (urlPath.toLowerCase().contains(HD9IN_HOST_URL)) {
            
            WebParseHd9In hd9in = new WebParseHd9In();
            musicList = hd9in.getSpecialMatchRuleMusicList(urlPath);
        }
        else if (urlPath.toLowerCase().contains(HDKINGCO_HOST_URL)) {
            
            WebParseHdkingCo hdkingco = new WebParseHdkingCo();
            musicList = hdkingco.getSpecialMatchRuleMusicList(urlPath);
        }
        else if (urlPath.toLowerCase().contains(SHARED4_HOST_URL)) {
            
            WebParse4Shared parse4Shared = new WebParse4Shared();
            musicList = parse4Shared.getSpecialMatchRuleMusicList(urlPath);
        }
        else if (urlPath.toLowerCase().contains(MUSICPLEERCO_HOST_URL)) {
            
            WebParseMusicpleerco parseMusicpleerco = new WebParseMusicpleerco();
            musicList = parseMusicpleerco.getSpecialMatchRuleMusicList(urlPath);
        }
        else {
        	
        	// white list link here
        	boolean isInWhite = false;
        	
        	// White-list entries are compared with the URL as given, without lowercasing, and an
        	// entry found anywhere in the URL counts; a null or empty list sends the URL to the
        	// common parser.
        	ArrayList<String> whiteHostUrlList = GlobalData.instance().getWhiteUrlList();
        	if (whiteHostUrlList != null && whiteHostUrlList.size() > 0) {
        		
        		for (int i = 0; i < whiteHostUrlList.size(); i++) {
        			String hostListItem = whiteHostUrlList.get(i);
        			if (urlPath.contains(hostListItem)) {
        				isInWhite = true;
        				break;
        			}
        		}
        		
        	}
        	
        	if (isInWhite) {
        		
    			WebParseWhiteList parseWhiteList = new WebParseWhiteList();
    			musicList = parseWhiteList.getSpecialMatchRuleMusicList(urlPath);
        	}
        	else {
        		// getCommonMatchRuleMusicList is static on WebParseObject, so this path makes no
        		// parser instance.
        		musicList = WebParseObject.getCommonMatchRuleMusicList(urlPath);
        	}
        }
        
        return musicList;
    
    }

}
