package mp3.soundcloud.pandro.spotify.spotify.music.downloader;

public final class BuildConfig {
    public static final String FBID_MAIN_HOME_AD_ID = "1234567890123456_2345678901234567";
}
