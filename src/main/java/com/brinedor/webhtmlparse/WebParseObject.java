/*
 * Fetches web pages over HTTP and turns them into lists of MusicModel download entries. The static
 * getCommonMatchRuleMusicList downloads a page, reads its title element and runs every regex of
 * the applicable rules from WebParseManager.getRuleList() over the raw HTML, building one model
 * per match. Subclasses implement getSpecialMatchRuleMusicList for site-specific parsing and build
 * on two instance helpers: getWebHtmlContent returns the page as one string, and getWebHtmlDomTree
 * returns it as a W3C Document for XPath queries. Each request uses its own HttpClient, whose
 * connection manager is shut down in a finally block. Failed requests yield null rather than
 * throwing.
 */
package com.brinedor.webhtmlparse;

import android.webkit.MimeTypeMap;

import com.brinedor.commonlibrary.util.URLUtil;
import com.brinedor.music.MusicParseRule;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;

public abstract class WebParseObject {
    /**
     * Implemented per site; the subclasses shown return null instead of an empty list when nothing
     * is found.
     */
    public abstract ArrayList<MusicModel>  getSpecialMatchRuleMusicList(final String urlPath);
    /**
     * Does nothing in this class; a subclass may override it to react to whether matching
     * succeeded for a host.
     */
    public void postMatchResult(String hostName,boolean isSuc){
        return ;




    }
    /**
     * Returns null here whatever URL is passed.
     */
    public static MusicParseRule getParseRule(String strUrl){

        return null;
    }

    /**
     * Returns one MusicModel per regex match, or null on a network exception, a non-200 status, an
     * empty page, an empty rule list or zero matches.
     */
    public static ArrayList<MusicModel> getCommonMatchRuleMusicList(String urlPath){
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse hResponse;
        HttpGet httpGet;
        ArrayList<MusicModel> downAllMusics = new ArrayList<MusicModel>();
        StringBuilder stringBuilder=new StringBuilder();

        try {
            // Square brackets are percent-encoded before HttpGet parses the string as a URI, e.g.
            // "list[1]" becomes "list%5B1%5D"; java.net.URI rejects raw brackets in paths and
            // queries.
            urlPath = urlPath.replace("[","%5B");
            urlPath = urlPath.replace("]","%5D");
            httpGet=new HttpGet(urlPath);
            hResponse=httpClient.execute(httpGet);
            int responseCode=hResponse.getStatusLine().getStatusCode();
            // Returning here still runs the finally block, so the connection manager is shut down.
            if(responseCode!=HttpURLConnection.HTTP_OK) return null;
            InputStream htmlstream=hResponse.getEntity().getContent();
            BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(htmlstream));
            String str = "";
            // readLine drops line terminators, so the page is joined into one line with no
            // separators, and a regex sees adjacent source lines glued together.
            while ((str = bufferedReader.readLine()) != null) {
                stringBuilder.append(str);
            }
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the connection on every path, read or not.
            httpClient.getConnectionManager().shutdown();
        }
        String webHtmlStr = stringBuilder.toString();
        // toString never yields null, so only an empty body takes this branch.
        if(webHtmlStr==null||webHtmlStr.length()==0) return null;
        ArrayList<MusicParseRule> matchRules = WebParseManager.getRuleList();
        if(matchRules==null||matchRules.size()==0) {

            return null;

        }
        String titleReg = "<title>(.*?)</title>";
        // The lazy group captures only the first title element, in any letter case.
        Pattern mediaTitlePattern = Pattern.compile(titleReg,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        Matcher mediaMatcher = mediaTitlePattern.matcher(webHtmlStr);
        String mediaTitle=null;
        if (mediaMatcher.find()) {
            mediaTitle = mediaMatcher.group(1);
        }



        for (int i = 0; i < matchRules.size(); i++) {
            MusicParseRule matchRule = matchRules.get(i);
            // Only rules whose host name is a substring of the literal "comment" are applied here;
            // the page URL is not compared.
            if ("comment".contains(matchRule.getHostName())) {
                String mediaConfigReg = null;



                JSONArray array = matchRule.getMediaUrl();
                if (array == null || array.length() <= 0) continue;
                for (int j = 0; j < array.length(); j++) {
                    try {
                        mediaConfigReg = (String) array.get(j);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (mediaConfigReg == null || mediaConfigReg.length() == 0) continue;
                    Pattern mediaJsonPattern = Pattern.compile(mediaConfigReg,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
                    Matcher mediaResultMatcher = mediaJsonPattern.matcher(webHtmlStr);
                    ArrayList<String> downloadUrls = new ArrayList<String>();

                    // group() takes the whole match rather than a capture group, so the rule's
                    // regex must match the URL itself; any quotes it catches are stripped below.
                    while (mediaResultMatcher.find()) {
                        String videoUrl =mediaResultMatcher.group();
                        downloadUrls.add(videoUrl);
                    }

                    if(downloadUrls.size()<=0){

                        continue;
                    }
                    for (int m = 0; m < downloadUrls.size(); m++) {
                        String mediaDownUrl = downloadUrls.get(m);
                        if (mediaDownUrl == null || mediaDownUrl.length() == 0) continue;
                        MusicModel musicModel = new MusicModel();
                        mediaDownUrl = mediaDownUrl.replace("\'","");
                        mediaDownUrl = mediaDownUrl.replace("\"","");

                        musicModel.setDownloadUrl(mediaDownUrl);
                        musicModel.setNeedRedirect(false);

                        // The id is the current time in milliseconds, so models built within the
                        // same millisecond share one id.
                        musicModel.setMid(System.currentTimeMillis() + "");
                        // Magnet links and URLs containing "torrent" in any letter case are typed
                        // "bt"; they take the page title when one was found, else a name guessed
                        // from the URL.
                        if (mediaDownUrl.startsWith("magnet") || mediaDownUrl.toLowerCase().contains("torrent")) {
                            musicModel.setMusicMimeType("bt");
                            musicModel.setMusicExtension("bt");
                            if (mediaTitle != null && mediaTitle.length() > 0) {
                                musicModel.setTitle(mediaTitle);
                            }else{
                                String name = URLUtil.guessFileName(mediaDownUrl, null, null);

                                musicModel.setTitle(name);
                            }
                        } else {
                            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                            String extension = mimeTypeMap.getFileExtensionFromUrl(mediaDownUrl);
                            // URLs with no recognisable extension, such as ".../stream?id=7", are
                            // typed "mp4".
                            if (extension == null || extension.length() <= 0) extension = "mp4";
                            musicModel.setMusicMimeType(extension);
                            String name = URLUtil.guessFileName(mediaDownUrl, null, null);

                            musicModel.setTitle(name);
                        }

                        downAllMusics.add(musicModel);
                    }






                }


            }
        }
        // An empty result becomes null, so callers see the same value for "no matches" as for a
        // failed request.
        if (downAllMusics.size() <= 0) downAllMusics = null;

        return downAllMusics;

    }
    /**
     * Downloads the page with a desktop browser user-agent, repairs it with HtmlCleaner and
     * converts it to a W3C Document; returns null on a non-200 status or any exception.
     */
    public Document getWebHtmlDomTree(String urlPath){
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse hResponse;

        HtmlCleaner pageCleaner = new HtmlCleaner();
        CleanerProperties cleanerProperties = pageCleaner.getProperties();
        // Cleaner settings: keep HTML inside attribute values, allow multi-word attributes, turn
        // character entities into Unicode characters and drop HTML comments.
        cleanerProperties.setAllowHtmlInsideAttributes(true);
        cleanerProperties.setAllowMultiWordAttributes(true);
        cleanerProperties.setRecognizeUnicodeChars(true);
        cleanerProperties.setOmitComments(true);

        TagNode tagNode;
        Document doc;

        try {

            HttpGet httpGet=new HttpGet(urlPath);
            //构建http get 增加请求头
            httpGet.setHeader("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.102 Safari/537.36");
            hResponse=httpClient.execute(httpGet);
            int responseCode=hResponse.getStatusLine().getStatusCode();
            if(responseCode!=HttpURLConnection.HTTP_OK) return null;
            InputStream htmlstream=hResponse.getEntity().getContent();


            // The body is consumed here, inside the try, because the finally block shuts down the
            // connection and the stream cannot be read after that.
            tagNode = pageCleaner.clean(new InputStreamReader(htmlstream));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        try {
            //构建Document对象
            DomSerializer domSerializer = new DomSerializer(new CleanerProperties());
            doc = domSerializer.createDOM(tagNode);
        } catch (Exception e) {
            e.printStackTrace();
            doc = null;
        }

        return doc;
    }
    /**
     * Returns the page body as one string with line terminators removed: null on a non-200 status
     * or exception, an empty string for an empty body. Unlike getCommonMatchRuleMusicList it sends
     * a user-agent header and does not encode brackets.
     */
    public String getWebHtmlContent(String urlPath){
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse hResponse;
        StringBuilder stringBuilder=new StringBuilder();
        try {


            HttpGet httpGet=new HttpGet(urlPath);
            //构建http get 增加请求头
            httpGet.setHeader("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/50.0.2661.102 Safari/537.36");
            hResponse=httpClient.execute(httpGet);
            int responseCode=hResponse.getStatusLine().getStatusCode();
            if(responseCode!=HttpURLConnection.HTTP_OK) return null;
            InputStream htmlstream=hResponse.getEntity().getContent();
            BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(htmlstream));
            String str = "";
            while ((str = bufferedReader.readLine()) != null) {
                stringBuilder.append(str);
            }

            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;

        } finally {
            httpClient.getConnectionManager().shutdown();
        }


        return stringBuilder.toString();
    }
}
