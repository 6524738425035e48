/*
 * Extracts video downloads from pages that embed a JSON object holding a "talks" array. For every
 * rule whose host name appears in the URL, each regex in the rule's mediaUrl list triggers a fresh
 * download of the page through getWebHtmlContent, and that regex's first capture group must yield
 * the JSON. Each talk then produces models either from its nativeDownloads object, up to one each
 * for low, medium and high quality, or, when that object is absent, from every entry of
 * resources.h264. Results from all rules and regexes accumulate in one list, which is returned as
 * null when empty.
 */
package com.brinedor.webhtmlparse;

import android.webkit.MimeTypeMap;

import com.brinedor.jsonparse.JSONUtils;
import com.brinedor.music.MusicParseRule;
import com.brinedor.videoDownloadSimple.MusicModel;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebParseTed extends WebParseObject {

    /**
     * Returns null when there are no rules or nothing was extracted; a failure for one regex entry
     * or one talk is skipped rather than ending the call.
     */
    public ArrayList<MusicModel>  getSpecialMatchRuleMusicList(final String urlPath){
        ArrayList<MusicModel> downVideos = new ArrayList<>();
        ArrayList<MusicParseRule> matchRules = WebParseManager.getRuleList();
        if(matchRules==null||matchRules.size()==0) {

            return null;
        }
        for (int i = 0; i < matchRules.size(); i++) {
            MusicParseRule matchRule = matchRules.get(i);
            // A rule applies when its host name is a substring of the URL, so more than one rule
            // can match one page.
            if (urlPath.contains(matchRule.getHostName())) {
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

                    // The page is fetched again for every regex entry, so a rule with three
                    // regexes makes three requests.
                    String webHtmlContent = getWebHtmlContent(urlPath);

                    if (webHtmlContent == null || webHtmlContent.length() <= 0) continue;

                    String title = null;
                    String mediaTitleRegstr = matchRule.getMediaTitle();
                    // The rule's title regex needs a capture group, since group(1) is read on a
                    // match.
                    Pattern mediaTitlePattern = Pattern.compile(mediaTitleRegstr,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
                    Matcher mediaMatcher = mediaTitlePattern.matcher(webHtmlContent);

                    if (mediaMatcher.find()) {
                        title = mediaMatcher.group(1);
                    }

                    Pattern mediaJsonPattern = Pattern.compile(mediaConfigReg,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
                    Matcher mediaResultMatcher = mediaJsonPattern.matcher(webHtmlContent);
                    String talksJson = null;
                    // Only the first match is used, and its first capture group must hold the
                    // whole JSON object text.
                    if (mediaResultMatcher.find()) {
                        talksJson = mediaResultMatcher.group(1);
                    }

                    if(talksJson==null||talksJson.length()==0) continue;

                    // Any parse or lookup exception below is logged and ends processing of this
                    // JSON; models already added stay in the list.
                    try {
                        JSONObject jsonObject = new JSONObject(talksJson);
                        // An object with no keys is skipped.
                        if(jsonObject==null||jsonObject.length()<=0) continue;
                        JSONArray talks = JSONUtils.getJSONArray(jsonObject, "talks", null);

                        if(talks==null||talks.length()<=0) continue;
                        for(int k=0;k<talks.length();k++){
                           JSONObject talkItem = JSONUtils.getJsonArrayItem(talks,k);
                            // The last argument of each JSONUtils getter is the value passed for a
                            // missing key, so a talk without "duration" is given 0.
                            int duration = JSONUtils.getInt(talkItem, "duration", 0);
                           String name = JSONUtils.getString(talkItem, "name", "");
                           String talkTitle = JSONUtils.getString(talkItem, "title", "");
                            JSONObject nativeDownloads = JSONUtils.getJSONObject(talkItem, "nativeDownloads", null);
                            // nativeDownloads takes precedence; resources.h264 is read only when
                            // it is absent.
                            if(nativeDownloads!=null){
                                MusicModel lowModel = new MusicModel();
                                String lowDown = JSONUtils.getString(nativeDownloads, "low", "");
                                if(lowDown!=null&&lowDown.length()>0){
                                    lowModel.setDownloadUrl(lowDown);
                                    // The talk's name is preferred, and its title is used only
                                    // when the name is empty, e.g. name "Ocean Life" gives "(low
                                    // quality) Ocean Life.mp4".
                                    lowModel.setTitle("(low quality) "+(name==null||name.length()<=0?talkTitle:name)+".mp4");
                                    lowModel.setMusicMimeType("mp4");
                                    lowModel.setMusicExtension(lowModel.getMusicMimeType());
                                    lowModel.setNeedRedirect(false);
                                    lowModel.setLength(duration);
                                    lowModel.setMid(System.currentTimeMillis() + "");
                                    downVideos.add(lowModel);
                                }
                                // Each quality is checked on its own, so a talk with only a "high"
                                // URL yields a single model.
                                MusicModel mediumModel = new MusicModel();
                                String mediumDown = JSONUtils.getString(nativeDownloads, "medium", "");
                                if(mediumDown!=null&&mediumDown.length()>0){
                                    mediumModel.setDownloadUrl(mediumDown);
                                    mediumModel.setTitle("(medium quality) "+(name==null||name.length()<=0?talkTitle:name)+".mp4");
                                    mediumModel.setMusicMimeType("mp4");
                                    mediumModel.setMusicExtension(mediumModel.getMusicMimeType());
                                    mediumModel.setNeedRedirect(false);
                                    mediumModel.setLength(duration);
                                    mediumModel.setMid(System.currentTimeMillis() + "");
                                    downVideos.add(mediumModel);
                                }

                                MusicModel highModel = new MusicModel();
                                String highDown = JSONUtils.getString(nativeDownloads, "high", "");
                                if(highDown!=null&&highDown.length()>0){
                                    highModel.setDownloadUrl(highDown);
                                    highModel.setTitle("(high quality) "+(name==null||name.length()<=0?talkTitle:name)+".mp4");
                                    highModel.setMusicMimeType("mp4");
                                    highModel.setMusicExtension(highModel.getMusicMimeType());
                                    highModel.setNeedRedirect(false);
                                    highModel.setLength(duration);
                                    highModel.setMid(System.currentTimeMillis() + "");
                                    downVideos.add(highModel);
                                }



                            }else {
                                JSONObject resources = JSONUtils.getJSONObject(talkItem, "resources", null);
                                // continue here skips to the next talk, not to the next rule.
                                if(resources==null) continue;
                                JSONArray h264 = JSONUtils.getJSONArray(resources, "h264", null);
                                if(h264==null||h264.length()<=0) continue;
                                for(int m=0; m<h264.length();m++){
                                    JSONObject h264Item=JSONUtils.getJsonArrayItem(h264,m);
                                    if(h264Item==null) continue;

                                    MusicModel musicModel = new MusicModel();
                                    String fileUrl = JSONUtils.getString(h264Item, "file", "");
                                    if(fileUrl==null||fileUrl.length()<=0) continue;

                                    musicModel.setDownloadUrl(fileUrl);
                                    // The bitrate, "320" when absent, is used only in the title.
                                    String bitrate = JSONUtils.getString(h264Item, "bitrate", "320");
                                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                                    String extension = mimeTypeMap.getFileExtensionFromUrl(fileUrl);
                                    // The extension comes from the file URL and falls back to
                                    // "mp4".
                                    if(extension!=null&&extension.length()>0)
                                        musicModel.setMusicMimeType(extension);
                                    else
                                        musicModel.setMusicMimeType("mp4");

                                    musicModel.setMusicExtension(musicModel.getMusicMimeType());
                                    // Example: bitrate "180", an empty name, talk title "Deep Sea"
                                    // and a URL ending in ".mp4" give "(180p) Deep Sea.mp4".
                                    musicModel.setTitle("("+bitrate+"p) "+(name==null||name.length()<=0?talkTitle:name)+"." + musicModel.getMusicMimeType());

                                    musicModel.setNeedRedirect(false);
                                    musicModel.setLength(duration);
                                    musicModel.setMid(System.currentTimeMillis() + "");
                                    downVideos.add(musicModel);
                                }


                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }


            }
        }
        // Callers receive null instead of an empty list.
        if (downVideos.size() <= 0) downVideos = null;

        return downVideos;
    }
}
