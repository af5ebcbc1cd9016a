package com.unionconfig.constant;

/**
 * The SDK's sign key and the URLs it calls. The URLs are built from two settings, the game server's
 * base URL and Google's OAuth/API base URL, which LemonGame.init reads from the manifest meta-data.
 */
public class LemonGameURLMessage {
    public static final String KEY = "lemongame_hahaplay_tw";

    public static final String GOOGLE_CLIENT_ID = "1321009-hahaplay.apps.googleusercontent.com";
    public static final String GOOGLE_CLIENT_SECRET = "hahaplay_taiwan_android";
    public static final String GOOGLE_REDIRECT_URI = "http://localhost";

    public static String API_INIT_URL;
    public static String API_FREGIST_URL;
    public static String API_PAY_URL;
    public static String API_STAT_URL;
    public static String GOOGLE_TOKEN_URL;
    public static String GOOGLE_USERINFO_URL;

    public static void setServers(String gameServer, String googleApi) {
        API_INIT_URL = gameServer + "init";
        API_FREGIST_URL = gameServer + "register";
        API_PAY_URL = gameServer + "pay";
        API_STAT_URL = gameServer + "stat";
        GOOGLE_TOKEN_URL = googleApi + "oauth2/v4/token";
        GOOGLE_USERINFO_URL = googleApi + "oauth2/v1/userinfo";
    }
}
