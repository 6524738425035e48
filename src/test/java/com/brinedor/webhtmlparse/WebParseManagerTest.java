/*
 * Each test fetches one saved page through PageServer, passes its URL to
 * WebParseManager.parseWebHtml, and compares the models it returns, as "title | url | mime" lines,
 * with the expected list in order. Before each test the rule list is cleared and a WebActivity is
 * built, which loads the rules; the test waits until they are present. A null result from the
 * parser means the page held no media, and the last two tests expect exactly that.
 */
package com.brinedor.webhtmlparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brinedor.host.MediaServiceServer;
import com.brinedor.videoDownloadSimple.MusicModel;
import com.brinedor.videoDownloadSimple.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each site parser on a saved page of its site's shape (src/test/resources/pages), routed by
 * WebParseManager, with the rules the browser loads from the media-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebParseManagerTest {

    /**
     * Expected download URLs are this base plus the file name.
     */
    private static final String FILES = "http://api.media-service.example/files/";

    @Before
    public void loadRulesAsTheBrowserDoes() throws Exception {
        MediaServiceServer.start();
        PageServer.start();
        // Clearing the rules first means the wait below can only end once this WebActivity has
        // loaded them, not on a list left by an earlier test.
        WebParseManager.setRuleList(null);
        Robolectric.buildActivity(WebActivity.class).setup();
        // Polls at most 200 times at about 25 ms each (about 5 s); the assertion then fails if the
        // rules never came.
        for (int i = 0; i < 200 && WebParseManager.getRuleList() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(WebParseManager.getRuleList());
    }

    @Test
    public void dailyMotionListsEachQualityButAuto() {
        // The comparison is list equality, so the order of qualities matters as well as which ones
        // appear.
        assertFound("www.dailymotion.com/video/x7rain.html",
                "(380p) Rain on the Roof.mp4 | " + FILES + "x7rain_380.mp4 | video/mp4",
                "(720p) Rain on the Roof.mp4 | " + FILES + "x7rain_720.mp4 | video/mp4");
    }

    @Test
    public void fourSharedNamesFilesByTheirTitleNodes() {
        assertFound("www.4shared.com/folder/rain.html",
                "Rain Song | " + FILES + "rain_song.mp3 | mp3",
                "Cold Rain | " + FILES + "cold_rain.mp3 | mp3");
    }

    @Test
    public void instagramReadsTheVideoMetaTags() {
        assertFound("www.instagram.com/p/BRain01.html",
                "Rain at night.mp4 | " + FILES + "rain_at_night.mp4 | mp4");
    }

    @Test
    public void instagramPhotoPostWithoutVideoGivesNull() {
        assertNull(parse("www.instagram.com/p/BRain02.html"));
    }

    @Test
    public void vimeoFetchesThePlayerConfigAndListsItsFiles() {
        List<MusicModel> found = parse("vimeo.com/76979871.html");
        assertEquals(Arrays.asList(
                "(360p) Rain Study.mp4 | " + FILES + "rain_study_360.mp4 | mp4",
                "(720p) Rain Study.mp4 | " + FILES + "rain_study_720.mp4 | mp4"), describe(found));
        // The first model's length, 95, is read from the fetched player config.
        assertEquals(95, found.get(0).getLength());
    }

    @Test
    public void facebookTakesTheEscapedHdAndSdSources() {
        // The expected title is the page title followed directly by the file name.
        assertFound("www.facebook.com/rainclub/videos/101.html",
                "Rain Clubrain_club_hd.mp4 | " + FILES + "rain_club_hd.mp4 | mp4",
                "Rain Clubrain_club_sd.mp4 | " + FILES + "rain_club_sd.mp4 | mp4");
    }

    @Test
    public void tumblrFollowsTheVideoIframe() {
        assertFound("rainblog.tumblr.com/post/1.html",
                "tumblr_rain.mp4 | " + FILES + "tumblr_rain.mp4 | mp4");
    }

    @Test
    public void tedListsTheTalksNativeDownloads() {
        assertFound("www.ted.com/talks/why_rain_matters.html",
                "(low quality) Ana Lluvia: Why rain matters.mp4 | " + FILES + "why_rain_matters_low.mp4 | mp4",
                "(medium quality) Ana Lluvia: Why rain matters.mp4 | " + FILES + "why_rain_matters_medium.mp4 | mp4",
                "(high quality) Ana Lluvia: Why rain matters.mp4 | " + FILES + "why_rain_matters_high.mp4 | mp4");
    }

    @Test
    public void katcrReadsTheMagnetOfAGzippedPage() {
        // PageServer sends this page gzip-compressed, so the parser must decode that content
        // encoding before reading the magnet link.
        assertFound("kat.cr/rain-sounds-collection-t1001.html",
                "Rain Sounds Collection | magnet:?xt=urn:btih:c9e15763f722f23e98a29decdfae341b98d53056 | bt");
    }

    @Test
    public void tuneListsThePlayerSources() {
        assertFound("tune.pk/video/7001/rain-walk.html",
                "Rain Walkrain_walk_240.mp4 | " + FILES + "rain_walk_240.mp4 | mp4",
                "Rain Walkrain_walk_480.mp4 | " + FILES + "rain_walk_480.mp4 | mp4");
    }

    @Test
    public void hd9InMakesItsSiteLinksAbsolute() {
        // Relative links on this page are expected to become absolute on the site's own host, not
        // on the local page server.
        assertFound("hd9.in/movie/rain-man.html",
                "rain_man_480.mp4 | https://hd9.in/files/rain_man_480.mp4 | mp4",
                "rain_man_720.mp4 | https://hd9.in/files/rain_man_720.mp4 | mp4");
    }

    @Test
    public void hdkingCoTakesOnlyVideoLinks() {
        assertFound("hdking.co/singing-in-the-rain.html",
                "singing_in_the_rain.mp4 | " + FILES + "singing_in_the_rain.mp4 | mp4");
    }

    @Test
    public void extraTorrentReadsMagnetTitleAndSize() {
        List<MusicModel> found = parse("extratorrent.cc/torrent/4001/rainy-day-jazz-pack.html");
        assertEquals(Arrays.asList(
                "Rainy Day Jazz Pack | magnet:?xt=urn:btih:5d41402abc4b2a76b9719d911017c592aa000001 | bt"), describe(found));
        // The size is kept as the text read from the page, "48.2 MB".
        assertEquals("48.2 MB", found.get(0).getSize());
    }

    @Test
    public void musicpleerSearchesOrLooksUpBySongIdFromTheFragment() {
        // The part after "#" is never sent in the HTTP request, so the search word or song id has
        // to come from the URL itself.
        assertFound("musicpleer.co/#!summer", "summer_rain.mp3 | " + FILES + "summer_rain.mp3 | mp3");
        assertFound("musicpleer.co/#m04", "Rain Dance Kofi Mensah Trio.mp3 | " + FILES + "rain_dance.mp3 | mp3");
    }

    @Test
    public void whiteListedSiteUsesItsOwnRuleAndTypesTorrentsAsBt() {
        // A link to a .torrent file is typed "bt", like magnet links.
        assertFound("media-service.example/charts.html",
                "summer_rain.mp3 | " + FILES + "summer_rain.mp3 | mp3",
                "Rain charts | " + FILES + "rain_sounds_collection.torrent | bt");
    }

    @Test
    public void unknownSiteFallsBackToTheCommonRule() {
        assertFound("www.free-sounds.example/rain.html",
                "raindrops.mp3 | " + FILES + "raindrops.mp3 | mp3",
                "Free rain sounds | magnet:?xt=urn:btih:9f3a6c1e2b7d4a5f8e0c1d2b3a4f5e6d7c8b9a01 | bt");
    }

    @Test
    public void pageWithoutMediaGivesNull() {
        // A page with no media gives null, not an empty list.
        assertNull(parse("www.free-sounds.example/about.html"));
    }

    private static List<MusicModel> parse(String path) {
        // The path after the server base starts with the site's name, which is what
        // WebParseManager routes on.
        return WebParseManager.parseWebHtml(PageServer.url(path));
    }

    private static void assertFound(String path, String... expected) {
        assertEquals(Arrays.asList(expected), describe(parse(path)));
    }

    /** "title | download url | mime type" of each model. */
    private static List<String> describe(List<MusicModel> models) {
        // A null list fails with the message "nothing found" instead of a NullPointerException.
        assertNotNull("nothing found", models);
        List<String> lines = new ArrayList<String>();
        for (MusicModel m : models) {
            lines.add(m.getTitle() + " | " + m.getDownloadUrl() + " | " + m.getMusicMimeType());
        }
        return lines;
    }
}
