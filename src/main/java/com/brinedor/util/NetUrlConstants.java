/*
 * Builds the service endpoint URLs by appending fixed paths to one host. Each constant is computed
 * once when the class initialises.
 */
package com.brinedor.util;

public class NetUrlConstants {
    /**
     * Only reported by isDebugService; it does not change the host used in hostUrlWithpath.
     */
    private static final boolean DEBUG_SERVICE = false;


    /**
     * Plain concatenation onto a host ending in "/", so paths are given without a leading slash:
     * "ads/fetch_ads_lists" lands directly after the host.
     */
    public static String hostUrlWithpath(String path){
        String hostUrl = "http://api.media-service.example/";
        return hostUrl+path;
    }


    //搜索
    public static final String SEARCH_MUSIC_URL = hostUrlWithpath("musics/search_lists");
    //查找下载链接
    public static final String CONVERT_MUSIC_DOWNLOAD_URL = hostUrlWithpath("musics/parse_url");
    //反馈下载出错
    public static final String REPORT_MUSIC_ERROR_URL = hostUrlWithpath("musics/push_error");
    //获取musci匹配规则
    public static final String PARSE_MUSIC_RULES_URL = hostUrlWithpath("musics/rules");
    //根据爬取网站Music规则，解析具体匹配内容
    public static final String PARSE_MUSIC_RESULT_URL = hostUrlWithpath("musics/match");
    //搜索当前页面可匹配music url的关键字
    public static final String SEARCH_MUSIC_KEYWORK  = hostUrlWithpath("musics/search_music_keyword");
    //提交白名单配置规则
    public static final String UPLOAD_MUSIC_WHILIST_INFO  = hostUrlWithpath("videos/upload_whitelist_info");
    //获取白名单配置规则
    public static final String FETCH_MUSIC_WHILIST_INFO  = hostUrlWithpath("videos/fetch_whitelist_info");
    //搜索音频url上传
    public static final String UPLOAD_MUSIC_SEARCH_URL  = hostUrlWithpath("media/upload_search_url");
    //ads
    public static final String ONLINE_ADIDS_URL = hostUrlWithpath("ads/fetch_ads_lists");


    /**
     * Returns the compile-time constant, so always false.
     */
    public static boolean isDebugService()
    {
        return DEBUG_SERVICE;
    }
}
