/*
 * Finds video URLs in a page's raw text with the regexes of every rule whose host name occurs in
 * the URL. The page title is read once with a fixed title-element pattern and prefixed to a file
 * name guessed from each URL. Each full regex match is unescaped, by turning "\/" into "/" and
 * dropping double quotes, and becomes one model. Its type is the URL's extension, or "mp4" when
 * none is found.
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

public class WebParseFacebook extends WebParseObject {

    private static final String TAG = "WebParseFacebook";

    /**
     * Rules are checked before getWebHtmlContent is called, so an empty rule list returns null
     * without fetching the page.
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

        // Group 1 is the text between the title tags, matched lazily, and DOTALL lets it span
        // lines; without a match the title stays an empty string.
        String ogTitleReg = "<title id=\"pageTitle\">(.*?)</title>";
        Pattern pattern = Pattern.compile(ogTitleReg, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(html);
        String title = "";
        if (matcher.find()) {
            title = matcher.group(1);
        }

        for (int i = 0; i < rule_list.size(); i++) {
            MusicParseRule rule = rule_list.get(i);

            if (urlPath.contains(rule.getHostName())) {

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
                        // Reuses the pattern and matcher variables from the title search, which
                        // has already been read.
                        pattern = Pattern.compile(urlReg, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                        matcher = pattern.matcher(html);
                        ArrayList<String> url_list = new ArrayList<String>();
                        while (matcher.find()) {
                            // The whole match is kept, so quotes or escaped slashes captured by
                            // the regex are cleaned below.
                            url_list.add(matcher.group());
                        }

                        if (url_list.size() > 0) {
                            for (int j = 0; j < url_list.size(); j++) {
                                String downloadUrl = url_list.get(j);
                                if (downloadUrl == null || downloadUrl.length() == 0) {
                                    continue;
                                }
                                // Undoes escaped slashes, so "a\/b.mp4" becomes "a/b.mp4".
                                downloadUrl = downloadUrl.replace("\\/", "/");
                                downloadUrl = downloadUrl.replace("\"", "");
                                MusicModel musicModel = new MusicModel();
                                musicModel.setDownloadUrl(downloadUrl);

                                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                                // When the lookup finds no extension, the type defaults to "mp4",
                                // but setMusicExtension still receives the raw lookup result.
                                String extension = mimeTypeMap.getFileExtensionFromUrl(downloadUrl);
                                if (extension != null && extension.length() > 0) {
                                    musicModel.setMusicMimeType(extension);
                                } else {
                                    musicModel.setMusicMimeType("mp4");
                                }
                                musicModel.setMusicExtension(extension);
                                //视频不需要加载另一页面。
                                musicModel.setNeedRedirect(false);
                                // The id is a millisecond timestamp, so several models from one
                                // page can share it.
                                musicModel.setMid(System.currentTimeMillis() + "");
                                String music_name = URLUtil.guessFileName(downloadUrl, null, null);
                                // The page title is joined to the guessed name with no separator,
                                // so "Clip" and "v.mp4" give "Clipv.mp4".
                                musicModel.setTitle(title + music_name);
                                lists.add(musicModel);
                            }

                        }
                    }

                }

            }


        }
        // No matched URL means a null result.
        if(lists.size()<=0){
            lists =null;
        }
        return lists;
    }
}
