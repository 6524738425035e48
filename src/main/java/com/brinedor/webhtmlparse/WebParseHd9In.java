/*
 * For each rule whose host name occurs in the URL, fetches the page with a desktop browser
 * user-agent and cleans it into a DOM with htmlcleaner. The rule's first media-URL XPath is then
 * evaluated against that DOM. Each non-empty node value is treated as a path and prefixed with a
 * fixed site address. It becomes a model whose type, extension and title come from a file name
 * guessed from that address. The page is fetched again for every matching rule, and an error, a
 * non-200 status or a missing DOM returns null, dropping models already gathered.
 */
package com.brinedor.webhtmlparse;

import com.brinedor.commonlibrary.util.URLUtil;
import com.brinedor.music.MusicParseRule;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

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
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WebParseHd9In extends WebParseObject {
    /**
     * Returns null when no rules exist or no URL was found.
     */
    @Override
    public ArrayList<MusicModel> getSpecialMatchRuleMusicList(String urlPath) {
        ArrayList<MusicModel> lists = new ArrayList<MusicModel>();

        ArrayList<MusicParseRule> rule_list = WebParseManager.getRuleList();

        if (rule_list == null || rule_list.size() == 0) {
            return null;
        }

        for (int i = 0; i < rule_list.size(); i++) {
            MusicParseRule rule = rule_list.get(i);

            if (urlPath.contains(rule.getHostName())) {

                String urlReg = null;
                try {
                    // Only the first URL expression is used; an empty array makes get(0) throw
                    // JSONException, and the method returns null.
                    urlReg = (String) rule.getMediaUrl().get(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

                HtmlCleaner cleaner = new HtmlCleaner();
                CleanerProperties props = cleaner.getProperties();
                // These cleaner options keep HTML inside attributes and multi-word attributes,
                // convert character references and drop comments.
                props.setAllowHtmlInsideAttributes(true);
                props.setAllowMultiWordAttributes(true);
                props.setRecognizeUnicodeChars(true);
                props.setOmitComments(true);
                StringBuilder sb = new StringBuilder();
                Document doc = null;
                // Each matching rule gets a new client, which is shut down in the finally block
                // whether or not the fetch succeeds.
                DefaultHttpClient httpclient = new DefaultHttpClient();
                try {
                    HttpGet request = new HttpGet(urlPath);
                    // A desktop browser user-agent string is sent as the request header.
                    request.setHeader("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.102 Safari/537.36");
                    HttpResponse response;
                    int statusCode;
                    InputStream stream;
                    InputStreamReader reader;
                    response = httpclient.execute(request);
                    statusCode = response.getStatusLine().getStatusCode();
                    if(statusCode != HttpStatus.SC_OK){
                        return null;
                    }
                    stream = response.getEntity().getContent();
                    reader = new InputStreamReader(stream);
                    // The response stream goes straight to the cleaner; an InputStreamReader with
                    // no charset uses the platform default.
                    TagNode node = cleaner.clean(reader);
                    DomSerializer doms = new DomSerializer(new CleanerProperties());
                    doc = doms.createDOM(node);

                    if (doc == null) {
                        return null;
                    }

                    XPathFactory xpathFactory = XPathFactory.newInstance();
                    XPath xpath = xpathFactory.newXPath();
                    // Node values are expected to be site-relative paths; element nodes give null
                    // and are skipped below.
                    NodeList url_list = (NodeList) xpath.evaluate(urlReg, doc, XPathConstants.NODESET);

                    for (int j = 0; j < url_list.getLength(); j++) {
                        String downloadUrl = url_list.item(j).getNodeValue();

                        if(downloadUrl == null || downloadUrl.length() <= 0 ){
                            continue;
                        }

                        MusicModel musicModel = new MusicModel();
                        // A relative path such as "/v/a.mp4" becomes the fixed site address
                        // followed by that path.
                        downloadUrl = "https://hd9.in" + downloadUrl;
                        musicModel.setDownloadUrl(downloadUrl);

                        String music_name = URLUtil.guessFileName(downloadUrl, null, musicModel.getMusicMimeType());
                        int extensionIndex = music_name.lastIndexOf('.');
                        // Takes the text after the last dot, so "a.mp4" gives "mp4"; with no dot
                        // lastIndexOf is -1 and the whole name is used. The extension field below
                        // copies this same value.
                        String extension = music_name.substring(extensionIndex +1 );
                        if (extension != null && extension.length() > 0) {
                            musicModel.setMusicMimeType(extension);
                        } else {
                            musicModel.setMusicMimeType("mp4");

                        }
                        musicModel.setMusicExtension(musicModel.getMusicMimeType());
                        musicModel.setTitle(music_name);
                        musicModel.setNeedRedirect(false);
                        // The millisecond timestamp is the id, so entries from one page may share
                        // it.
                        musicModel.setMid(System.currentTimeMillis() + "");
                        lists.add(musicModel);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception discards models from earlier rules as well, since the method
                    // returns null.
                    return null;
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }

        }
        // No URLs across all matching rules gives null.
        if(lists.size()<=0){
            lists =null;
        }

        return lists;
    }
}
