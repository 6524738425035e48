/*
 * Builds a download list for a page by loading it as a DOM tree and running XPath expressions from
 * the shared rule list. The first rule whose host name occurs in the URL and that has a media-URL
 * expression supplies the download link, an optional type and a title, and the loop stops there. A
 * failure while reading the link ends the call with null, and the result is only ever null or a
 * list holding one model.
 */
package com.brinedor.webhtmlparse;

import android.webkit.MimeTypeMap;

import com.brinedor.music.MusicParseRule;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.w3c.dom.Document;

public class WebParseInstagram extends WebParseObject  {
    
    private static final String TAG = "WebParseInstagram";

    @Override
    public ArrayList<MusicModel> getSpecialMatchRuleMusicList(String urlPath){

        ArrayList<MusicModel> musicList = new ArrayList<MusicModel>();
        
        // The tree comes from the parent's getWebHtmlDomTree; when it is null the rule loop is
        // skipped and the empty list becomes null at the end.
        Document document = getWebHtmlDomTree(urlPath);
        if (document != null) {
            XPath xPath = XPathFactory.newInstance().newXPath();
            
            // Rules come from the static list held by WebParseManager, so this returns null until
            // setRuleList has supplied a non-empty list.
            ArrayList<MusicParseRule> ruleList = WebParseManager.getRuleList();
            if (ruleList == null || ruleList.size() == 0) {
                return null;
            }
                        
            MusicModel musicModel = new MusicModel();
            
            for (int i = 0; i < ruleList.size(); i++) {
                
                // A rule applies only when its host name is a substring of the URL as given, so
                // the test is case-sensitive, and its media-URL array has at least one entry.
                MusicParseRule matchRule = ruleList.get(i);
                                
                //get url
                if ( urlPath.contains(matchRule.getHostName()) && matchRule.getMediaUrl().length() > 0) {
                        
                        String downloadUrl = null;
                        try {
                            
                            JSONArray mediaUrl = matchRule.getMediaUrl();                            
                            String urlRegx = null;
                            if (mediaUrl != null && mediaUrl.length() > 0) {
                                // Only the first entry of the media-URL array is used as the XPath
                                // expression; later entries are ignored.
                                urlRegx = (String)mediaUrl.get(0);
                            }
                            
                            if (urlRegx == null || urlRegx.length() == 0) {
                                return null;
                            }
                            
                            // A STRING evaluation yields the text of the first matching node, or
                            // "" when nothing matches, which returns null.
                            downloadUrl = (String) xPath.evaluate(urlRegx, document,  XPathConstants.STRING);
                            if (downloadUrl.length() == 0) {
                                return null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            
                            return null;
                        }
                        
                        musicModel.setDownloadUrl(downloadUrl);
                        // The id is the current time in milliseconds as a decimal string, so two
                        // models made in the same millisecond share an id.
                        musicModel.setMid(""+System.currentTimeMillis());
                        
                        String typeStr = null;
                        try {
                            // Unlike the link lookup, an expression error for the type or the
                            // title is only logged and leaves that field unset instead of ending
                            // the call.
                            typeStr = (String) xPath.evaluate(matchRule.getMediaType(), document, XPathConstants.STRING);
                        } catch (XPathExpressionException e) {
                            e.printStackTrace();
                        }
                        
                        if (typeStr != null && typeStr.length() > 0) {
                            musicModel.setMusicMimeType(typeStr);
                        }
                        
                        // get name
                        String name = null;
                        try {
                            name = (String) xPath.evaluate(matchRule.getMediaTitle(), document, XPathConstants.STRING);
                        } catch (XPathExpressionException e) {
                            e.printStackTrace();
                        }
                        
                        if ( name != null && name.length() > 0) {
                            
                            // The type text is read as a MIME type and mapped to an extension; for
                            // example type video/mp4 with name clip gives the title clip.mp4,
                            // while a type with no known extension leaves the bare name.
                            String filetype = MimeTypeMap.getSingleton().getExtensionFromMimeType(typeStr);
                            
                            if (filetype != null && filetype.length() > 0) {
                                musicModel.setMusicMimeType(filetype);
                                musicModel.setMusicExtension(filetype);
                                
                                String fullname = name + "." + filetype;
                                musicModel.setTitle(fullname);
                            }
                            else {
                                musicModel.setTitle(name);
                            }

                        }
                        
                        musicModel.setNeedRedirect(false);
                        musicList.add(musicModel);
                    
                    // Breaking here means later rules for the same host are never tried, even when
                    // this one found no title.
                    break;
                    
                }
            }
        }
    
        // 不要把没有内容的返回出去
        if (musicList.size() <= 0) {
            musicList = null;
        }
        
        return musicList;
        
    } 
    
}
