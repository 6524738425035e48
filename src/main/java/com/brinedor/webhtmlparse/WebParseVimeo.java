package com.brinedor.webhtmlparse;

import android.webkit.MimeTypeMap;

import com.brinedor.music.MusicParseRule;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the player config of a video page with the first rule whose host name occurs in the URL.
 * Group 1 of the first URL pattern that matches is either the config JSON itself or the address
 * of the config, which is then fetched. Every file in request.files.progressive gives one model.
 */
public class WebParseVimeo extends WebParseObject {

    @Override
    public ArrayList<MusicModel> getSpecialMatchRuleMusicList(String urlPath) {
        ArrayList<MusicParseRule> rules = WebParseManager.getRuleList();
        String html = getWebHtmlContent(urlPath);
        if (rules == null || html == null || html.length() == 0) {
            return null;
        }
        for (MusicParseRule rule : rules) {
            if (urlPath.contains(rule.getHostName()) && rule.getMediaUrl() != null) {
                return parseConfig(rule, html);
            }
        }
        return null;
    }

    private ArrayList<MusicModel> parseConfig(MusicParseRule rule, String html) {
        String config = null;
        JSONArray urlRegs = rule.getMediaUrl();
        for (int k = 0; k < urlRegs.length() && config == null; k++) {
            Matcher matcher = Pattern.compile(urlRegs.optString(k), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
            if (urlRegs.optString(k).length() > 0 && matcher.find()) {
                config = matcher.group(1);
            }
        }
        if (config != null && !config.trim().startsWith("{")) {
            // The config address, escaped as it stands in an attribute or a JSON string.
            config = getWebHtmlContent(config.replace("&amp;", "&").replace("\\/", "/"));
        }
        if (config == null || config.length() == 0) {
            return null;
        }

        ArrayList<MusicModel> lists = new ArrayList<>();
        try {
            JSONObject configObj = new JSONObject(config);
            JSONObject video = configObj.getJSONObject("video");
            // The page title by the rule's pattern, else the config's own.
            Matcher titleMat = Pattern.compile(rule.getMediaTitle(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
            String title = titleMat.find() && titleMat.groupCount() >= 1 ? titleMat.group(1) : video.optString("title");

            JSONArray progressive = configObj.getJSONObject("request").getJSONObject("files").getJSONArray("progressive");
            for (int j = 0; j < progressive.length(); j++) {
                JSONObject file = progressive.getJSONObject(j);
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(file.optString("mime"));
                if (extension == null) extension = "mp4";

                MusicModel musicModel = new MusicModel();
                musicModel.setDownloadUrl(file.getString("url"));
                musicModel.setMusicMimeType(extension);
                musicModel.setMusicExtension(extension);
                // E.g. quality "720p" and title "Clip" give "(720p) Clip.mp4".
                musicModel.setTitle("(" + file.optString("quality") + ") " + title + "." + extension);
                musicModel.setLength(video.optInt("duration"));
                musicModel.setNeedRedirect(false);
                musicModel.setMid(System.currentTimeMillis() + "");
                lists.add(musicModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lists.size() > 0 ? lists : null;
    }
}
