/*
 * Fetches a page with an HTTP GET, keeps both its raw text and an htmlcleaner DOM of it, and
 * builds download entries from the shared rule list. For each rule whose host name occurs in the
 * URL, every regex in that rule's media-URL array is run over the raw text. The rule's subtitle
 * XPaths pick title nodes from the DOM. Each regex match becomes one model, titled by the node at
 * the same position or by a file name guessed from the URL. A fetch or parse failure, a non-200
 * status, or no entries at all yields null rather than an empty list.
 */
package com.brinedor.webhtmlparse;

import android.webkit.MimeTypeMap;

import com.brinedor.commonlibrary.util.URLUtil;
import com.brinedor.music.MusicParseRule;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WebParse4Shared extends WebParseObject {
    /**
     * Callers must null-check the result, because this method returns null both on failure and
     * when the page yields no match.
     */
    @Override
    public ArrayList<MusicModel> getSpecialMatchRuleMusicList(String urlPath) {
        ArrayList<MusicModel> lists = new ArrayList<MusicModel>();
        StringBuilder sb = new StringBuilder();
        Document doc = null;
        // A new client is made for each call, and its connection manager is shut down in the
        // finally block, so the client is not reused after this method.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            HttpGet request = new HttpGet(urlPath);
            HttpResponse response;
            int statusCode;
            InputStream stream;
            BufferedReader in;
            response = httpclient.execute(request);
            statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 ends the call with null before the body is read, and the
            // finally block still runs.
            if (statusCode != HttpStatus.SC_OK) {
                return null;
            }
            stream = response.getEntity().getContent();
            in = new BufferedReader(new InputStreamReader(stream));
            String line = null;
            // readLine strips line terminators, so the lines are joined with nothing between them,
            // and a URL regex cannot rely on newline boundaries.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();

            HtmlCleaner cleaner = new HtmlCleaner();
            CleanerProperties props = cleaner.getProperties();
            // These options keep HTML inside attributes and multi-word attributes, turn character
            // references into Unicode, and drop comments before the DOM is built.
            props.setAllowHtmlInsideAttributes(true);
            props.setAllowMultiWordAttributes(true);
            props.setRecognizeUnicodeChars(true);
            props.setOmitComments(true);
            TagNode node = cleaner.clean(sb.toString());

            // The serializer gets fresh default properties; the tuned props above affect only the
            // cleaning step.
            DomSerializer serializer = new DomSerializer(new CleanerProperties());
            doc = serializer.createDOM(node);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the connection on every path, read or not.
            httpclient.getConnectionManager().shutdown();
        }

        String html = sb.toString();
        // sb itself cannot be null here; this check catches an empty body or a DOM that was not
        // built.
        if (html == null || html.length() == 0 || doc == null) {
            return null;
        }

        ArrayList<MusicParseRule> rule_list = WebParseManager.getRuleList();

        if (rule_list == null || rule_list.size() == 0) {
            return null;
        }


        for (int i = 0; i < rule_list.size(); i++) {
            MusicParseRule rule = rule_list.get(i);

            // Rules are matched by substring, so a rule applies whenever its host name appears
            // anywhere in the URL, and every matching rule adds its own entries.
            if ( urlPath.contains(rule.getHostName()) ) {
                String urlReg = null;

                JSONArray url_array = rule.getMediaUrl();

                if ( url_array != null && url_array.length() > 0) {
                    for (int k = 0; k < url_array.length(); k++) {
                        try {
                            urlReg = (String) url_array.get(k);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (urlReg == null || urlReg.length() == 0) {
                            continue;
                        }
                        // The regex ignores case and lets a dot cross line breaks; group() takes
                        // the whole match, including any quotes the pattern caught.
                        Pattern pattern = Pattern.compile(urlReg, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                        Matcher matcher = pattern.matcher(html);
                        ArrayList<String> url_list = new ArrayList<String>();
                        while (matcher.find()) {
                            url_list.add(matcher.group());
                        }

                        NodeList title_list = null;

                        try {
                            String subTitlestr = rule.getMediaSubTitle();

                            // The subtitle rule is JSON array text of XPath expressions, tried in
                            // order until one returns a non-empty node set. A parse or XPath error
                            // leaves title_list null, so every title falls back to a guessed file
                            // name.
                            JSONArray title_array = new JSONArray(subTitlestr);
                            XPathFactory xpathFactory = XPathFactory.newInstance();
                            XPath xpath = xpathFactory.newXPath();

                            if (title_array != null && title_array.length() > 0) {
                                for (int j = 0; j < title_array.length(); j++) {
                                    String subTitlereg = (String) title_array.get(j);
                                    title_list = (NodeList) xpath.evaluate(subTitlereg, doc, XPathConstants.NODESET);
                                    if (title_list != null && title_list.getLength() > 0) {
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (url_list.size() > 0) {
                            for (int j = 0; j < url_list.size(); j++) {
                                String downloadUrl = url_list.get(j);
                                if (downloadUrl == null || downloadUrl.length() == 0) {
                                    continue;
                                }
                                MusicModel musicModel = new MusicModel();
                                // Strips double and single quotes that the regex may have captured
                                // around the URL.
                                downloadUrl = downloadUrl.replace("\"", "");
                                downloadUrl = downloadUrl.replace("\'", "");
                                musicModel.setDownloadUrl(downloadUrl);
                                //视频不需要加载另一页面。
                                musicModel.setNeedRedirect(false);
                                // The id is the current time in milliseconds, so models built in
                                // the same millisecond share a mid.
                                musicModel.setMid(System.currentTimeMillis() + "");

                                String music_name = URLUtil.guessFileName(downloadUrl, null, null);
                                // Takes the text after the last dot. With no dot, lastIndexOf
                                // gives -1 and the whole name is used: "clip.mp4" gives "mp4" and
                                // "clip" gives "clip". Only an empty name or one ending in a dot
                                // reaches the MimeTypeMap lookup.
                                String extension = music_name.substring(music_name.lastIndexOf('.') + 1);
                                if (extension == null || extension.length() == 0) {
                                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                                    extension = mimeTypeMap.getFileExtensionFromUrl(downloadUrl);
                                }
                                if (extension != null && extension.length() > 0) {
                                    musicModel.setMusicMimeType(extension);
                                } else {
                                    // This default applies when neither the guessed name nor the
                                    // URL yields an extension.
                                    musicModel.setMusicMimeType("mp4");
                                }


                                String titleStr = music_name;

                                // Titles pair with URLs by position, so match j takes node j. With
                                // 3 matches and 2 title nodes, the third match keeps its guessed
                                // file name.
                                if (title_list != null && title_list.getLength() > j) {
                                    titleStr = title_list.item(j).getNodeValue();
                                }
                                musicModel.setTitle(titleStr);
                                lists.add(musicModel);
                            }
                        }
                    }

                }

            }


        }

        // An empty result becomes null, matching the failure returns above.
        if(lists.size()<=0){
            lists =null;
        }
        return lists;
    }
}
