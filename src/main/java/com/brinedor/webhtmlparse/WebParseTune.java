/*
 * Extracts download URLs from a page fetched once up front. Every rule whose host name appears in
 * the URL supplies a title regex and a list of URL regexes. The first capture group of each match
 * becomes one MusicModel, whose title is the page title followed directly by a file name guessed
 * from the URL.
 */
package com.brinedor.webhtmlparse;

import android.webkit.MimeTypeMap;

import com.brinedor.commonlibrary.util.URLUtil;
import com.brinedor.music.MusicParseRule;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class WebParseTune extends WebParseObject {

    /**
     * Returns null when the rule list is empty, the page cannot be fetched or nothing matched.
     */
    public ArrayList<MusicModel>  getSpecialMatchRuleMusicList(final String urlPath) {
        ArrayList<MusicModel> downAllMusics = new ArrayList<>();
        ArrayList<MusicParseRule> matchRules = WebParseManager.getRuleList();
        if (matchRules == null || matchRules.size() == 0) {

            return null;
        }


        // The page is fetched before the rule loop, so all matching rules and regexes share one
        // request.
        String webHtmlContent = getWebHtmlContent(urlPath);
        if (webHtmlContent == null || webHtmlContent.length() == 0) return null;


        for (int i = 0; i < matchRules.size(); i++) {
            MusicParseRule matchRule = matchRules.get(i);
            if (urlPath.contains(matchRule.getHostName())) {
                // Stays empty when the title regex finds nothing, so the model title is then just
                // the guessed file name.
                String mediaTitle = "";
                String titleReg = matchRule.getMediaTitle();
                Pattern mediaTitlePattern = Pattern.compile(titleReg,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
                Matcher mediaMatcher = mediaTitlePattern.matcher(webHtmlContent);

                if (mediaMatcher.find()) {
                    mediaTitle = mediaMatcher.group(1);
                }

                String mediaConfigReg = null;
                JSONArray array = matchRule.getMediaUrl();
                if (array == null || array.length() <= 0) continue;
                for (int j = 0; j < array.length(); j++) {
                    try {
                        mediaConfigReg = (String) array.get(j);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                       if (mediaConfigReg == null || mediaConfigReg.length() == 0) continue;

                    Pattern mediaJsonPattern = Pattern.compile(mediaConfigReg,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
                    Matcher mediaResultMatcher = mediaJsonPattern.matcher(webHtmlContent);
                    ArrayList<String> downloadUrls = new ArrayList<String>();
                    while (mediaResultMatcher.find()) {
                        // Each regex needs a capture group around the URL; every match on the page
                        // is collected, not just the first.
                        String videoUrl = mediaResultMatcher.group(1);
                        downloadUrls.add(videoUrl);
                    }
                    if (downloadUrls.size() <= 0) {

                        continue;
                    }
                    for (int m = 0; m < downloadUrls.size(); m++) {
                        String mediaDownUrl = downloadUrls.get(m);
                        if (mediaDownUrl == null || mediaDownUrl.length() == 0) continue;
                        MusicModel model = new MusicModel();
                        model.setDownloadUrl(mediaDownUrl);

                        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                        String extension = mimeTypeMap.getFileExtensionFromUrl(mediaDownUrl);
                        // The mime type falls back to "mp4" when the URL yields no extension, but
                        // the extension field below takes the raw result, which may be null or
                        // empty.
                        if(extension==null||extension.length()<=0)
                            model.setMusicMimeType("mp4");
                        else{
                            model.setMusicMimeType(extension);
                        }

                        model.setMusicExtension(extension);
                        model.setNeedRedirect(false);
                        model.setMid(System.currentTimeMillis() + "");

                        String name = URLUtil.guessFileName(mediaDownUrl, null, null);
                        // No separator is inserted: title "Live Set" and file name "track.mp3"
                        // give "Live Settrack.mp3".
                        model.setTitle(mediaTitle + name );
                        downAllMusics.add(model);

                    }


                }


            }
        }
        // An empty list is returned as null.
        if (downAllMusics.size() <= 0) downAllMusics = null;

        return downAllMusics;

    }
}
