package com.brinedor.webhtmlparse;

import android.webkit.MimeTypeMap;

import com.brinedor.commonlibrary.util.URLUtil;
import com.brinedor.music.MusicParseRule;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Parser for pages of the server's white-list sites. Every rule whose host name occurs in the URL
 * applies all its URL patterns to the page; each match (group 1 when the pattern has one, else
 * the whole match without quotes) is one model. Magnet and torrent links become "bt" entries
 * named after the rule's title match.
 */
public class WebParseWhiteList extends WebParseObject {

    @Override
    public ArrayList<MusicModel> getSpecialMatchRuleMusicList(String urlPath) {
        ArrayList<MusicModel> lists = new ArrayList<>();

        ArrayList<MusicParseRule> rule_list = WebParseManager.getRuleList();
        if (rule_list == null || rule_list.size() == 0) {
            return null;
        }

        String html = getWebHtmlContent(urlPath);
        if (html == null || html.length() == 0) {
            return null;
        }

        // A page often links the same file more than once; each address is offered once.
        ArrayList<String> foundUrls = new ArrayList<String>();

        for (int i = 0; i < rule_list.size(); i++) {
            MusicParseRule rule = rule_list.get(i);
            if (!urlPath.contains(rule.getHostName())) continue;

            String title = null;
            String titleReg = rule.getMediaTitle();
            if (titleReg != null && titleReg.length() > 0) {
                Matcher titleMat = Pattern.compile(titleReg, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
                if (titleMat.find() && titleMat.groupCount() >= 1) {
                    title = titleMat.group(1);
                }
            }

            JSONArray url_array = rule.getMediaUrl();
            if (url_array == null || url_array.length() <= 0) continue;

            for (int k = 0; k < url_array.length(); k++) {
                String urlReg = null;
                try {
                    urlReg = (String) url_array.get(k);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (urlReg == null || urlReg.length() == 0) continue;

                Matcher matcher = Pattern.compile(urlReg, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
                while (matcher.find()) {
                    String downloadUrl = matcher.groupCount() >= 1 ? matcher.group(1) : matcher.group();
                    if (downloadUrl == null) continue;
                    downloadUrl = downloadUrl.replace("\'", "").replace("\"", "").replace("&amp;", "&");
                    if (downloadUrl.length() == 0) continue;
                    if (!downloadUrl.startsWith("magnet") && !android.webkit.URLUtil.isNetworkUrl(downloadUrl)) {
                        // A link relative to the page.
                        try {
                            downloadUrl = new URL(new URL(urlPath), downloadUrl).toString();
                        } catch (MalformedURLException e) {
                            continue;
                        }
                    }
                    if (foundUrls.contains(downloadUrl)) continue;
                    foundUrls.add(downloadUrl);

                    MusicModel musicModel = new MusicModel();
                    musicModel.setDownloadUrl(downloadUrl);
                    musicModel.setNeedRedirect(false);
                    musicModel.setMid(System.currentTimeMillis() + "");

                    if (downloadUrl.startsWith("magnet") || downloadUrl.toLowerCase().contains("torrent")) {
                        musicModel.setMusicMimeType("bt");
                        musicModel.setMusicExtension("bt");
                        if (title != null && title.length() > 0) {
                            musicModel.setTitle(title);
                        } else {
                            musicModel.setTitle(URLUtil.guessFileName(downloadUrl, null, null));
                        }
                    } else {
                        String extension = MimeTypeMap.getSingleton().getFileExtensionFromUrl(downloadUrl);
                        if (extension == null || extension.length() == 0) extension = "mp4";
                        musicModel.setMusicMimeType(extension);
                        musicModel.setMusicExtension(extension);
                        musicModel.setTitle(URLUtil.guessFileName(downloadUrl, null, null));
                    }

                    lists.add(musicModel);
                }
            }
        }

        if (lists.size() <= 0) {
            lists = null;
        }
        return lists;
    }
}
