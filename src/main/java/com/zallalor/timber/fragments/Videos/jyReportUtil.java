/*
 * Sends named usage events to Flurry and Crashlytics Answers. report maps each ReportStyle to a
 * fixed message text and passes that text, with the caller's page name, to uploadSingleReport.
 * uploadSingleReport posts the event from a new thread, so callers on the UI thread do not wait on
 * the analytics libraries.
 */
package com.zallalor.timber.fragments.Videos;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class jyReportUtil {

    /**
     * When false, report returns before any message is chosen or any thread is started.
     */
    private static Boolean isOpen = true;

    /**
     * Events grouped by screen: home, the videos page, a folder's video list, settings, search,
     * history and the safe box. Each constant maps to one fixed message in report.
     */
    public static enum ReportStyle{
        Home,
        home_my_history,
        home_all_video,
        home_kuvi,
        home_face_swap,
        home_safe_box,

        Videos,
        videos_play,
        videos_move_in_security_box,
        videos_rename,
        video_delete,
        videos_info,

        Folders,

        VideoList,
        videolist_play,
        videolist_move_in_security_box,
        videolist_rename,
        videolist_delete,
        videolist_info,

        Setting,
        setting_theme_setting,

        Search,

        history_clear_all_record,
        history_delete_one_record,
        history_move_in_security_box,
        histroy_play,
        Equailizer,
        SteamMedia,
        SafeBox,
        safebox_1st,
        safebox_2nd,
        safebox_importvideo
    }

    /**
     * Every constant except Folders has a case. Folders matches none, so reporting it sends
     * nothing. For example, report(videos_play, "Videos Page") sends the event "Videos Page" with
     * the attribute "Videos Page" = "Click videos play".
     */
    public static void report(ReportStyle style,String pageName){

        if (!isOpen){
            return;
        }

        switch (style) {
            case Home:
                uploadSingleReport(pageName,"Transfer to Home Page");
                break ;
            case home_my_history:
                uploadSingleReport(pageName,"Click home_my_history"); //进入播放历史页
                break;
            case home_all_video:
                uploadSingleReport(pageName,"Click home_all_video"); //进入全部视频
                break;
            case home_kuvi:
                uploadSingleReport(pageName,"Click home_kuvi");
                break;
            case home_face_swap:
                // This message text does not follow the constant name, so anything matching events
                // by text must use this exact string.
                uploadSingleReport(pageName,"Click fhome_face_swap ad");
                break;
            case home_safe_box:
                uploadSingleReport(pageName,"Click home_safe_box"); //进入安全箱
                break;

            case Videos:
                uploadSingleReport(pageName,"Transfer to Videos page");
                break;
            case videos_play:
                uploadSingleReport(pageName,"Click videos play"); //播放视频
                break;
            case videos_move_in_security_box:
                uploadSingleReport(pageName,"Click videos_move_in_security_box"); //将视频移入安全箱
                break;
            case videos_rename:
                uploadSingleReport(pageName,"Click videos_rename"); //视频重命名
                break;
            case video_delete:
                uploadSingleReport(pageName,"Click video_delete"); //删除视频
                break;
            case videos_info:
                uploadSingleReport(pageName,"Click videos_info"); //查看视频信息
                break;

            case VideoList:
                uploadSingleReport(pageName,"Click VideoList");
                break;
            case videolist_play:
                uploadSingleReport(pageName,"Click videolist_play"); //播放视频
                break;
            case videolist_move_in_security_box:
                uploadSingleReport(pageName,"Click videolist_move_in_security_box"); //将视频移入安全箱
                break;
            case videolist_rename:
                uploadSingleReport(pageName,"Click videolist_rename"); //视频重命名
                break;
            case videolist_delete:
                uploadSingleReport(pageName,"Click videolist_delete"); //删除视频
                break;
            case videolist_info:
                uploadSingleReport(pageName,"Click videolist_info"); //查看视频信息
                break;

            case Setting:
                uploadSingleReport(pageName, "Click Setting");
                break;
            case setting_theme_setting:
                uploadSingleReport(pageName,"Click setting_theme_setting"); //设置主题
                break;
            case Search:
                uploadSingleReport(pageName,"Click Search");
                break;

            case history_clear_all_record:
                uploadSingleReport(pageName,"Click history_clear_all_record"); //清除所有记录
                break;
            case history_delete_one_record:
                uploadSingleReport(pageName,"Click history_delete_one_record");
                break;
            case history_move_in_security_box:
                uploadSingleReport(pageName,"Click history_move_in_security_box");
                break;
            case histroy_play:
                uploadSingleReport(pageName,"Click histroy_play"); //播放视频
                break;
            case Equailizer:
                uploadSingleReport(pageName,"Click Equailizer");
                break;
            case SteamMedia:
                uploadSingleReport(pageName,"Click SteamMedia");
                break;
            case SafeBox:
                uploadSingleReport(pageName,"Transfer to SafeBox");
                break;
            case safebox_1st:
                uploadSingleReport(pageName,"The 1st enter into SafeBox");
                break;
            case safebox_2nd:
                uploadSingleReport(pageName,"The 2nd enter into SafeBox");
                break;
            case safebox_importvideo:
                uploadSingleReport(pageName,"Import Video");
                break;
        }
    }

    /**
     * Starts one new thread per event. The Flurry map and the Answers event each hold a single
     * attribute whose key is the page name and whose value is the message. The event name is the
     * page name as well, so all events from one page share a name and differ only in that value.
     */
    private static void uploadSingleReport(final String name, final String message){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String,String> map = new HashMap<String, String>();
                map.put(name,message);
                FlurryAgent.logEvent(name,map);
                Answers.getInstance().logCustom(new CustomEvent(name).putCustomAttribute(name, message));
            }
        }).start();
    }
}
