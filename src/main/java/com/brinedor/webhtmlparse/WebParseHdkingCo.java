/*
 * Extracts video URLs from a page's raw text using each rule whose host name occurs in the URL.
 * Every regex in the rule's media-URL array is applied, and capture group 1 of each match is taken
 * as a download URL. Each URL becomes a model whose type is its extension, or "mp4" when none is
 * found. The model's title is a file name guessed from the URL.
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

public class WebParseHdkingCo extends WebParseObject {
    /**
     * Returns null for no rules, an empty page, or no URLs found.
     */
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
            if (urlPath.contains(rule.getHostName())) {

                String titleReg = rule.getMediaTitle();

                Pattern titleRegex = Pattern.compile(titleReg, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                Matcher titleMat = titleRegex.matcher(html);
                String title = null;
                if (titleMat.find()) {
                    title =  titleMat.group(1);
                }

                String urlReg = null;

                JSONArray url_array = rule.getMediaUrl();

                if (url_array != null && url_array.length() > 0) {
                    for (int k = 0; k < url_array.length(); k++) {
                        try {
                            urlReg = (String) url_array.get(k);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (urlReg == null || urlReg.length() == 0) {
                            continue;
                        }

                        // Each URL regex here must define capture group 1, because group(1) is
                        // read for every match.
                        Pattern pattern = Pattern.compile(urlReg, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                        Matcher matcher = pattern.matcher(html);
                        ArrayList<String> url_list = new ArrayList<String>();
                        while (matcher.find()) {
                            // Only group 1 is kept, so the regex decides where the URL starts and
                            // ends; a group that did not take part gives null and is skipped
                            // below.
                            url_list.add(matcher.group(1));
                        }

                        if (url_list.size() > 0) {
                            for (int j = 0; j < url_list.size(); j++) {
                                String downloadUrl = url_list.get(j);

                                if (downloadUrl == null || downloadUrl.length() == 0) {
                                    continue;
                                }
                                MusicModel musicModel = new MusicModel();
                                musicModel.setDownloadUrl(downloadUrl);
                                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                                // The extension comes from the URL's path, so "a/b.mp4" gives
                                // "mp4". When it is empty, the type defaults to "mp4" while the
                                // extension field keeps the empty result.
                                String extension = mimeTypeMap.getFileExtensionFromUrl(downloadUrl);

                                if (extension != null && extension.length() > 0) {
                                    musicModel.setMusicMimeType(extension);
                                } else {
                                    musicModel.setMusicMimeType("mp4");
                                }
                                musicModel.setMusicExtension(extension);
                                //视频不需要加载另一页面。
                                musicModel.setNeedRedirect(false);
                                // The millisecond timestamp serves as the id, so models made
                                // together may share it.
                                musicModel.setMid(System.currentTimeMillis() + "");
                                // Each model's title is the file name guessed from its download
                                // URL.
                                String music_name = URLUtil.guessFileName(downloadUrl, null, null);
                                musicModel.setTitle(music_name);
                                lists.add(musicModel);

                            }

                        }
                    }

                }

            }

        }
        // An empty list is turned into null for callers.
        if(lists.size()<=0){
            lists =null;
        }

        return lists;
    }
}
