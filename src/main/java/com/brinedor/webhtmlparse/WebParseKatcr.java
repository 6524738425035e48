/*
 * Fetches a page whose body is expected to be gzip-compressed, cleans the HTML with HtmlCleaner,
 * converts it to a W3C DOM and applies XPath expressions from the shared rule list. Rules are
 * tried in order by host name; a rule whose link expression finds no value passes control to the
 * next rule, and the first rule not skipped adds a model and ends the loop. Links starting with
 * magnet are tagged with the type bt. A failed request, a non-200 status, an unreadable body or an
 * expression error returns null, as does a run that adds no model.
 */
package com.brinedor.webhtmlparse;

import com.brinedor.music.MusicParseRule;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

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
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WebParseKatcr extends WebParseObject {
    
    @Override
    public ArrayList<MusicModel> getSpecialMatchRuleMusicList(String urlPath){

    
   
        ArrayList<MusicModel> musicList = new ArrayList<MusicModel>();

        // Clean HTML
        HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties props = cleaner.getProperties();

        // These options let the cleaner accept markup inside attribute values and multi-word
        // attributes, turn character references into Unicode characters, and drop comments before
        // the DOM is built.
        props.setAllowHtmlInsideAttributes(true);
        props.setAllowMultiWordAttributes(true);
        props.setRecognizeUnicodeChars(true);
        props.setOmitComments(true);


        // The response body is gzip-compressed
        InputStream inputStream = null;
        InputStream inputStreamGzip = null;
        InputStreamReader inputStreamReader = null;

        StringBuilder documentContents = new StringBuilder();

        TagNode root_node;

        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            HttpGet httpget = new HttpGet(urlPath);
            HttpResponse response = httpclient.execute(httpget);


            int responseCode = response.getStatusLine().getStatusCode();


            if(responseCode == HttpStatus.SC_OK){
                inputStream = response.getEntity().getContent();
                // The body is always unwrapped with GZIPInputStream, so a body without a gzip
                // header throws here and the catch returns null; the reader decodes with the
                // platform default charset.
                inputStreamGzip = new GZIPInputStream(inputStream);
                inputStreamReader = new InputStreamReader(inputStreamGzip);

                // The whole stream must be consumed by clean inside this try, because the finally
                // block shuts down the connection manager, which closes the response stream.
                root_node = cleaner.clean(inputStreamReader);
            }else{

                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }


        // Convert from HtmlCleaner document to W3C DOM Document
        Document document = null;
        DomSerializer serializer = null;

        try {
            serializer = new DomSerializer(new CleanerProperties());
            // The cleaned tree is turned into a standard DOM because the XPath API below only
            // queries org.w3c.dom documents.
            document = serializer.createDOM(root_node); 
        } catch (Exception e) {
            e.printStackTrace();
            
            return null;
        }
        
        if (document != null) {
            XPath xPath = XPathFactory.newInstance().newXPath();
            
            // As with the other rule-based parsers, a null or empty shared rule list returns null
            // before any model is made.
            ArrayList<MusicParseRule> ruleList = WebParseManager.getRuleList();
            if (ruleList == null || ruleList.size() == 0) {
                return null;
            }
                        
            MusicModel musicModel = new MusicModel();
            
            for (int i = 0; i < ruleList.size(); i++) {
                MusicParseRule matchRule = ruleList.get(i);
                // Host names are compared with the URL as given, so the match is case-sensitive.
                if (urlPath.contains(matchRule.getHostName())) {
                    //get url
                    if (matchRule.getMediaUrl().length() > 0){
                    

                        String downloadUrl = null;
                        String name = null;

                        NodeList url_list = null;
                        try {
                            
                            JSONArray mediaUrl = matchRule.getMediaUrl();
                            
                            
                            String urlRegx = null;
                            if (mediaUrl != null && mediaUrl.length() > 0) {
                                urlRegx = (String)mediaUrl.get(0);
                            }

                            
                            if (urlRegx == null || urlRegx.length() == 0) {
                                return null;
                            }

                            // The link is read as a node set and the title as text in one try, so
                            // an invalid expression in either returns null for the whole call.
                            url_list = (NodeList) xPath.evaluate(urlRegx, document, XPathConstants.NODESET); 
                            name = (String) xPath.evaluate(matchRule.getMediaTitle(), document, XPathConstants.STRING); 
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }

                        //list
                        if (url_list != null && url_list.getLength() > 0) {
                            // getNodeValue gives text only for attribute and text nodes and null
                            // for element nodes, so the link expression must select one of those,
                            // such as an href attribute; a null value moves on to the next rule.
                            downloadUrl = url_list.item(0).getNodeValue();
                        }

                        if (downloadUrl == null) {
                            continue;
                        }

                        // Only links that start with magnet get a type; other links leave the type
                        // unset.
                        if (downloadUrl.startsWith("magnet")) {
                            musicModel.setMusicMimeType("bt");
                        }

                        musicModel.setTitle(name);
                        musicModel.setDownloadUrl(downloadUrl);
                        musicModel.setMid(""+System.currentTimeMillis());
                    }
                    
                    musicList.add(musicModel);
                    break;
                }
                
            }
        }
    
        if (musicList.size() <= 0) {
            musicList = null;
        }
        
        return musicList;
    
    } 
    
}
