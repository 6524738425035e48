/*
 * Finds video files behind embedded frames. For each rule whose host name appears in the URL, an
 * XPath expression from the rule selects node values, such as iframe src attributes, in the
 * cleaned DOM of the page. Each selected URL is fetched as text, and the first capture group of
 * the rule's back-URL regex gives the actual download URL, which becomes one MusicModel.
 */
package com.brinedor.webhtmlparse;

import android.webkit.MimeTypeMap;

import com.brinedor.commonlibrary.util.URLUtil;
import com.brinedor.music.MusicParseRule;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WebParseTumblr extends WebParseObject {

    public ArrayList<MusicModel> getSpecialMatchRuleMusicList(final String urlPath) {
        ArrayList<MusicModel> downVideos = new ArrayList<>();
        ArrayList<MusicParseRule> matchRules = WebParseManager.getRuleList();
        if (matchRules == null || matchRules.size() == 0) {

            return null;
        }
        for (int i = 0; i < matchRules.size(); i++) {
            MusicParseRule matchRule = matchRules.get(i);
            if (urlPath.contains(matchRule.getHostName())) {
                String xpathReg;
                try {
                    // The first mediaUrl entry is the XPath. If reading it throws JSONException,
                    // as JSONArray.get(0) does on an empty array, a built-in expression is used
                    // instead; it selects the src attribute of iframes whose class contains a
                    // fixed value.
                    xpathReg = (String) matchRule.getMediaUrl().get(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    xpathReg = "//iframe[contains(@class, \"tumblr_video_iframe\")]/@src";
                }
                Document doc = getWebHtmlDomTree(urlPath);

                // A failed page load ends the whole call with null, discarding models found under
                // earlier rules.
                if (doc == null) return null;
                try {
                    //构建xpathfactory对象,解析dom结构
                    XPathFactory xpathFactory = XPathFactory.newInstance();

                    XPath xpath = xpathFactory.newXPath();

                    //调用evaluate方法
                    NodeList url_list = (NodeList) xpath.evaluate(xpathReg, doc, XPathConstants.NODESET);
                    String mediaRegUrl = matchRule.getBackUrl();
                    // Without a back-URL regex the call also returns null, even if earlier rules
                    // produced results.
                    if (mediaRegUrl == null || mediaRegUrl.length() == 0) return null;


                    for (int j = 0; j < url_list.getLength(); j++) {
                        // getNodeValue gives the text of attribute nodes, so the XPath should
                        // select attributes such as @src; element nodes return null here.
                        String url = url_list.item(j).getNodeValue();

                        String videoWebStr = getWebHtmlContent(url);
                        if (videoWebStr == null || videoWebStr.length() <= 0) continue;
                        Pattern backUrlPattern = Pattern.compile(mediaRegUrl,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
                        Matcher backUrlMatcher = backUrlPattern.matcher(videoWebStr);
                        String downUrl = null;
                        if (backUrlMatcher.find()) {
                            // Only the first match is used, and group 1 must capture the download
                            // URL.
                            downUrl = backUrlMatcher.group(1);
                        }

                        if (downUrl == null || downUrl.length() <= 0) continue;
                        MusicModel musicModel = new MusicModel();
                        musicModel.setDownloadUrl(downUrl);
                        String name = URLUtil.guessFileName(downUrl, null, musicModel.getMusicMimeType());
                        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                        String extension = mimeTypeMap.getFileExtensionFromUrl(downUrl);
                        if(extension==null||extension.length()<=0)
                            extension = "mp4";


                        musicModel.setMusicMimeType(extension);

                        musicModel.setMusicExtension(musicModel.getMusicMimeType());
                        // Guessed names with a ".bin" suffix are renamed, e.g. "clip.bin" becomes
                        // "clip.mp4".
                        name =name.replace(".bin",".mp4");
                        musicModel.setTitle(name);

                        musicModel.setNeedRedirect(false);
                        musicModel.setMid(System.currentTimeMillis() + "");

                        downVideos.add(musicModel);



                    }

                } catch (Exception e) {
                    // An exception ends processing of the current rule only; the loop then moves
                    // on to the next rule.
                    e.printStackTrace();
                }


            }
        }
        if (downVideos.size() <= 0) downVideos = null;

        return downVideos;

    }

}
