/*
 * Collects download links from a fetched page using every server rule whose host name appears in
 * the URL, not just the first, so several rules and several patterns can all add models to one
 * list. Each rule's title pattern is matched once per rule and only names bt entries; other links
 * take a file name guessed from the link.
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

/**
 * Parser for pages of the server's white-list sites. Each rule whose host name occurs in the URL
 * applies its URL patterns to the page; every match (group 1, else the whole match) is one model.
 * Magnet and torrent links become "bt" entries named by the rule's title pattern.
 */
public class WebParseWhiteList extends WebParseObject {

    @Override
    public ArrayList<MusicModel> getSpecialMatchRuleMusicList(String urlPath) {
        ArrayList<MusicParseRule> rules = WebParseManager.getRuleList();
        // The page is fetched once and shared by all rules. With no rule list, or an empty or
        // missing page, the result is null.
        String html = getWebHtmlContent(urlPath);
        if (rules == null || html == null || html.length() == 0) {
            return null;
        }

        ArrayList<MusicModel> lists = new ArrayList<>();
        for (MusicParseRule rule : rules) {
            JSONArray urlRegs = rule.getMediaUrl();
            if (!urlPath.contains(rule.getHostName()) || urlRegs == null) continue;

            Matcher titleMat = Pattern.compile(rule.getMediaTitle(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
            // Null when the pattern finds nothing or has no capture group; bt entries then keep
            // the guessed file name.
            String title = titleMat.find() && titleMat.groupCount() >= 1 ? titleMat.group(1) : null;

            for (int k = 0; k < urlRegs.length(); k++) {
                // An empty pattern would match at every position and add a model per character.
                if (urlRegs.optString(k).length() == 0) continue;
                Matcher matcher = Pattern.compile(urlRegs.optString(k), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
                while (matcher.find()) {
                    // For example, a pattern href="(.*?\.mp4)" yields just the URL, while a
                    // pattern with no group yields the whole matched text.
                    String link = matcher.groupCount() >= 1 ? matcher.group(1) : matcher.group();
                    // Links come straight out of HTML attributes, so stray quotes are stripped and
                    // &amp; is turned back into &.
                    link = link.replace("\"", "").replace("'", "").replace("&amp;", "&");

                    MusicModel musicModel = new MusicModel();
                    musicModel.setDownloadUrl(link);
                    musicModel.setNeedRedirect(false);
                    // Uses the clock in milliseconds, so links found in the same millisecond get
                    // the same mid.
                    musicModel.setMid(System.currentTimeMillis() + "");
                    musicModel.setTitle(URLUtil.guessFileName(link, null, null));
                    // For example, "magnet:?xt=..." or ".../file.TORRENT" becomes a bt entry; the
                    // torrent test ignores case but the magnet test does not.
                    if (link.startsWith("magnet") || link.toLowerCase().contains("torrent")) {
                        musicModel.setMusicMimeType("bt");
                        musicModel.setMusicExtension("bt");
                        if (title != null && title.length() > 0) {
                            musicModel.setTitle(title);
                        }
                    } else {
                        String extension = MimeTypeMap.getFileExtensionFromUrl(link);
                        // getFileExtensionFromUrl returns "" when the link has no extension it can
                        // read, for example a query-only URL.
                        if (extension.length() == 0) extension = "mp4";
                        musicModel.setMusicMimeType(extension);
                        musicModel.setMusicExtension(extension);
                    }
                    lists.add(musicModel);
                }
            }
        }
        // No links at all is reported as null, the same as a page that could not be read.
        return lists.size() > 0 ? lists : null;
    }
}
