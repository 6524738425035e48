/*
 * Extracts per-quality video streams from a page's raw text, using the first rule whose host name
 * occurs in the URL. The rule's title regex supplies the title through group 1. The first
 * media-URL regex must capture, in group 2, a JSON object keyed by quality whose values are arrays
 * of sources. Each key other than "auto" yields one model, built from its first source, with a
 * MIME type, an extension and a title such as "(720p) name.mp4".
 */
package com.brinedor.webhtmlparse;

import android.webkit.MimeTypeMap;

import com.brinedor.jsonparse.JSONUtils;
import com.brinedor.music.MusicParseRule;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebParseDailyMotion extends WebParseObject {

    private static final String TAG = "WebParseDailyMotion";


    /**
     * Returns null for an empty page, no rules, a matching rule with no URL regex, or JSON that
     * fails to parse.
     */
    @Override
    public ArrayList<MusicModel> getSpecialMatchRuleMusicList(String urlPath) {
        ArrayList<MusicModel> lists = new ArrayList<>();

        String html = getWebHtmlContent(urlPath);
        if (html == null || html.length() <= 0) {
            return null;
        }

        ArrayList<MusicParseRule> rule_list = WebParseManager.getRuleList();
        if (rule_list == null || rule_list.size() == 0) {
            return null;
        }

        for (int i = 0; i < rule_list.size(); i++) {
            MusicParseRule rule = rule_list.get(i);

            if (urlPath.contains(rule.getHostName())) {

                String title = null;
                String titleReg = rule.getMediaTitle();
                // The rule's title string is compiled as a regex and group 1 becomes the title; if
                // nothing matches, title stays null.
                Pattern titleRegex = Pattern.compile(titleReg, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                Matcher titleMat = titleRegex.matcher(html);
                if (titleMat.find()) {
                    title = titleMat.group(1);
                }

                String urlReg = null;

                JSONArray url_array = rule.getMediaUrl();

                if (url_array != null && url_array.length() > 0) {
                    try {
                        // Only the first regex in the media-URL array is used by this parser.
                        urlReg = (String) url_array.get(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (urlReg == null || urlReg.length() == 0) {
                    return null;
                }
                Pattern pattern = Pattern.compile(urlReg, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                Matcher matcher = pattern.matcher(html);


                if (matcher.find()) {
                    // The URL pattern must define at least two capture groups, and group 2 must
                    // hold the JSON object text keyed by quality.
                    String infoStr = matcher.group(2);
                    try {
                        JSONObject jsonObj = new JSONObject(infoStr);

                        if (jsonObj != null && jsonObj.length() > 0) {
                            Iterator<String> keys = jsonObj.keys();
                            while (keys.hasNext()) {
//提取通道
                                String key = keys.next();
                                // The "auto" entry is skipped, so only explicit qualities become
                                // models.
                                if (key.toLowerCase().equalsIgnoreCase("auto")) {
                                    continue;
                                }
                                // getJSONArray throws if a value is not an array, and the catch
                                // then drops every model gathered so far by returning null.
                                JSONArray qualityInfoArry = jsonObj.getJSONArray(key);
                                if (qualityInfoArry != null && qualityInfoArry.length() > 0) {
                                    // Only the first source of each quality is taken. Its "type"
                                    // is treated as a MIME type (default "video/mp4"), and the
                                    // extension is looked up from it.
                                    JSONObject qualityInfoObj = JSONUtils.getJsonArrayItem(qualityInfoArry, 0);
                                    MusicModel musicModel = new MusicModel();
                                    musicModel.setDownloadUrl(JSONUtils.getString(qualityInfoObj, "url", ""));
                                    musicModel.setMusicMimeType(JSONUtils.getString(qualityInfoObj, "type", "video/mp4"));

                                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                                    // The extension is looked up from the MIME type: "video/mp4"
                                    // maps to "mp4", and an unknown type gives null.
                                    musicModel.setMusicExtension(mimeTypeMap.getExtensionFromMimeType(musicModel.getMusicMimeType()));
                                    musicModel.setTitle("(" + key + "p) " + title + "." + musicModel.getMusicExtension());
                                    // The millisecond timestamp is the id, so models made in one
                                    // loop can share it.
                                    musicModel.setMid(System.currentTimeMillis() + "");
                                    musicModel.setNeedRedirect(false);

                                    lists.add(musicModel);
                                }

                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }

                }
                // Stops after the first rule whose host matches, whether or not the URL regex
                // found anything.
                break;
            }
        }
        // No extracted quality means a null result, not an empty list.
        if(lists.size()<=0){
            lists =null;
        }


        return lists;
    }
}
