package com.brinedor.webhtmlparse;

import android.webkit.MimeTypeMap;

import com.brinedor.commonlibrary.util.URLUtil;
import com.brinedor.jsonparse.JSONUtils;
import com.brinedor.music.MusicParseRule;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the player config of a video page. Group 1 of a rule's URL pattern is either the config
 * JSON itself or the address of the config, which is then fetched. Every progressive file in
 * request.files.progressive gives one model, named by its quality.
 */
public class WebParseVimeo extends WebParseObject {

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

        for (int i = 0; i < rule_list.size(); i++) {
            MusicParseRule rule = rule_list.get(i);
            if (!urlPath.contains(rule.getHostName())) continue;

            String title = null;
            String titleReg = rule.getMediaTitle();
            if (titleReg != null && titleReg.length() > 0) {
                Matcher titleMat = Pattern.compile(titleReg, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
                if (titleMat.find()) {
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
                if (!matcher.find()) continue;
                String configStr = matcher.group(1);
                if (configStr == null || configStr.length() == 0) continue;

                if (!configStr.trim().startsWith("{")) {
                    // The config address, escaped as it stands in an attribute or a JSON string.
                    String configUrl = configStr.replace("&amp;", "&").replace("\\/", "/");
                    configStr = getWebHtmlContent(configUrl);
                    if (configStr == null || configStr.length() == 0) continue;
                }

                try {
                    JSONObject config = new JSONObject(configStr);
                    JSONObject video = JSONUtils.getJSONObject(config, "video", null);
                    int duration = 0;
                    if (video != null) {
                        duration = JSONUtils.getInt(video, "duration", 0);
                        if (title == null || title.length() == 0) {
                            title = JSONUtils.getString(video, "title", "");
                        }
                    }
                    JSONObject request = JSONUtils.getJSONObject(config, "request", null);
                    if (request == null) continue;
                    JSONObject files = JSONUtils.getJSONObject(request, "files", null);
                    if (files == null) continue;
                    JSONArray progressive = JSONUtils.getJSONArray(files, "progressive", null);
                    if (progressive == null || progressive.length() <= 0) continue;

                    for (int j = 0; j < progressive.length(); j++) {
                        JSONObject item = JSONUtils.getJsonArrayItem(progressive, j);
                        if (item == null) continue;
                        String downloadUrl = JSONUtils.getString(item, "url", "");
                        if (downloadUrl == null || downloadUrl.length() == 0) continue;

                        MusicModel musicModel = new MusicModel();
                        musicModel.setDownloadUrl(downloadUrl);

                        // The extension comes from the file's mime ("video/mp4"), else from the
                        // URL, else "mp4".
                        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                        String extension = mimeTypeMap.getExtensionFromMimeType(JSONUtils.getString(item, "mime", ""));
                        if (extension == null || extension.length() == 0) {
                            extension = mimeTypeMap.getFileExtensionFromUrl(downloadUrl);
                        }
                        if (extension == null || extension.length() == 0) {
                            extension = "mp4";
                        }
                        musicModel.setMusicMimeType(extension);
                        musicModel.setMusicExtension(extension);

                        String name = title;
                        if (name == null || name.length() == 0) {
                            name = URLUtil.guessFileName(downloadUrl, null, null);
                        } else {
                            name = name + "." + extension;
                        }
                        // E.g. quality "720p" and title "Clip" give "(720p) Clip.mp4".
                        String quality = JSONUtils.getString(item, "quality", "");
                        if (quality != null && quality.length() > 0) {
                            name = "(" + quality + ") " + name;
                        }
                        musicModel.setTitle(name);
                        musicModel.setLength(duration);
                        musicModel.setNeedRedirect(false);
                        musicModel.setMid(System.currentTimeMillis() + "");
                        lists.add(musicModel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (lists.size() <= 0) {
            lists = null;
        }
        return lists;
    }
}
