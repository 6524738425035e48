package com.brinedor.videoDownloadSimple;

/**
 * A bookmarked web site; the url is its key in the favorites table.
 */
public class FavoriteWebSite {
    private String title;
    private String url;

    public FavoriteWebSite(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
