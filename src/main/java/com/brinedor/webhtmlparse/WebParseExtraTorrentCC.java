/*
 * Builds at most one download entry from the page DOM returned by the inherited getWebHtmlDomTree.
 * It uses XPath expressions from the first rule whose host name occurs in the URL and that yields
 * a URL node. The first node of the media-URL XPath gives the download URL, and a link starting
 * with "magnet" marks the entry as type "bt". The rule's type, size and title XPaths then fill the
 * other fields, and the last node of each list wins. Null is returned for a missing DOM, no rules,
 * an empty first URL expression or an error evaluating it.
 */
package com.brinedor.webhtmlparse;

import com.brinedor.music.MusicParseRule;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WebParseExtraTorrentCC extends WebParseObject {

    private static final String TAG = "WebParseExtraTorrentCC";

    /**
     * The result is a one-element list or null; the break below stops at the first rule that
     * reaches the add.
     */
    @Override
    public ArrayList<MusicModel> getSpecialMatchRuleMusicList(String urlPath) {
        ArrayList<MusicModel> lists = new ArrayList<>();

        Document doc = getWebHtmlDomTree(urlPath);
        if (doc == null) {
            return null;
        }


        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();


        ArrayList<MusicParseRule> rule_list = WebParseManager.getRuleList();
        if (rule_list == null || rule_list.size() == 0) {
            return null;
        }

        NodeList url_list = null;
        NodeList title_list = null;
        NodeList size_list = null;
        NodeList type_list = null;
        // A single model is created before the loop and filled in place by the rule that reaches
        // lists.add.
        MusicModel musicModel = new MusicModel();
        for (int i = 0; i < rule_list.size(); i++) {
            MusicParseRule rule = rule_list.get(i);

            if (urlPath.contains(rule.getHostName())) {


                // When the rule's URL array is empty, the URL steps are skipped and the entry is
                // built without a download URL.
                if (rule.getMediaUrl().length() > 0) {
                    String urlReg = null;
                    try {
                        JSONArray url_array = rule.getMediaUrl();

                        if (url_array != null && url_array.length() > 0) {
                            urlReg = (String) url_array.get(0);
                        }

                        if (urlReg == null || urlReg.length() == 0) {
                            return null;
                        }
                        // The expression is evaluated as a node set, and any error here makes the
                        // whole method return null.
                        url_list = (NodeList) xpath.evaluate(urlReg, doc, XPathConstants.NODESET);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    String downloadUrl = null;
                    if (url_list != null && url_list.getLength() > 0) {
                        // Only the first node is used; getNodeValue gives text for attribute and
                        // text nodes but null for element nodes.
                        downloadUrl = url_list.item(0).getNodeValue();
                    }
                    if (downloadUrl == null) {
                        // A rule with no usable URL node is skipped, and the loop moves on to the
                        // next rule.
                        continue;
                    }


                    if (downloadUrl.startsWith("magnet")) {
                        musicModel.setMusicMimeType("bt");
                    }

                    musicModel.setDownloadUrl(downloadUrl);

                    musicModel.setMid(System.currentTimeMillis() + "");
                }


                // Magnet links keep the type "bt"; other entries take their type and extension
                // from the rule's type XPath.
                if (!musicModel.getMusicMimeType().equalsIgnoreCase("bt")) {
                    try {
                        type_list = (NodeList) xpath.evaluate(rule.getMediaType(), doc, XPathConstants.NODESET);
                    } catch (XPathExpressionException e) {
                        e.printStackTrace();
                    }
                    // Each node overwrites the previous one, so nodes "avi" then "mkv" leave
                    // "mkv". The same string is stored as both MIME type and extension.
                    for (int j = 0; type_list != null && j < type_list.getLength(); j++) {
                        String music_mime_type = type_list.item(j).getNodeValue();
                        musicModel.setMusicMimeType(music_mime_type);
                        musicModel.setMusicExtension(music_mime_type);
                    }
                }


                try {
                    // An XPath error is only logged, which leaves size_list null and skips the
                    // loop below.
                    size_list = (NodeList) xpath.evaluate(rule.getMediaSize(), doc, XPathConstants.NODESET);
                } catch (XPathExpressionException e) {
                    e.printStackTrace();
                }

                for (int j = 0; size_list != null && j < size_list.getLength(); j++) {
                    String size = size_list.item(j).getNodeValue();
                    musicModel.setSize(size);
                }


                try {
                    title_list = (NodeList) xpath.evaluate(rule.getMediaTitle(), doc, XPathConstants.NODESET);
                } catch (XPathExpressionException e) {
                    e.printStackTrace();
                }

                // As with type and size, the last title node found is the one kept.
                for (int j = 0; title_list != null && j < title_list.getLength(); j++) {
                    String title = title_list.item(j).getNodeValue();
                    musicModel.setTitle(title);
                }

                // The model is added even when no size or title node was found.
                lists.add(musicModel);

                break;
            }
        }

        if (lists.size() <= 0) {
            lists = null;
        }
        return lists;
    }
}
