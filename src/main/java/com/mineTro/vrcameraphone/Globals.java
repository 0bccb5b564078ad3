package com.mineTro.vrcameraphone;

import com.mineTro.vrcameraphone.helpers.UserData;

import java.util.HashMap;

/**
 * App-wide values: where the servers and cameras are, the app's folders, the request headers and
 * the signed-in user's state.
 *
 * Every server address comes from one setting, the system property {@code vrcamera.server}
 * (scheme, host and port, for example {@code http://127.0.0.1:8089}), which runs and tests point at
 * the stand-in server. The cameras' Wi-Fi addresses come from {@code vrcamera.theta.address} and
 * {@code vrcamera.insta.address} (host or host:port), which default to the addresses the cameras
 * have on their own access points.
 */
public class Globals {
    public static final String SERVER = System.getProperty("vrcamera.server", "http://127.0.0.1:8089");

    /** The REST API; the path names the server environment (prod, test or dev). */
    public static final String BASE_URL = SERVER + "/vrcam-test-api/";
    public static final String CDN_PROD = SERVER + "/cdn/";
    public static final String CDN_TEST = SERVER + "/cdn/";
    public static final String CDN_DEV = SERVER + "/cdn/";
    /** Public URL prefix of uploaded files; MainActivity picks the one for BASE_URL's environment. */
    public static String CDN = CDN_TEST;
    /** The web portal (plan and upgrade pages); ends with "/". */
    public static final String PORTAL_URL = SERVER + "/portal/";
    /** A tour's public viewer: VIEWER_URL + buildingId, or VIEWER_URL + "?group=" + groupId. */
    public static final String VIEWER_URL = SERVER + "/viewer/";
    /** The Panono cloud API (no trailing "/"). */
    public static final String PANONO_URL = SERVER + "/panono";
    /** Google's Street View Publish API (no trailing "/"). */
    public static final String STREETVIEW_URL = SERVER + "/streetviewpublish";
    /** Facebook's Graph API, which serves an account's profile picture (no trailing "/"). */
    public static final String FACEBOOK_GRAPH_URL = SERVER + "/facebook";
    public static final String GOOGLE_API_KEY = System.getProperty("vrcamera.googleApiKey", "vrcamera-android");

    public static final String THETA_ADDRESS = System.getProperty("vrcamera.theta.address", "192.168.1.1");
    public static final String INSTA_ADDRESS = System.getProperty("vrcamera.insta.address", "192.168.42.1");

    /** Set by MainActivity from the app's external files folder. */
    public static String ROOT_FOLDER;
    /** ROOT_FOLDER + "/.FolderList/": one sub-folder of downloaded photos per tour. */
    public static String SECOND_FOLDER;

    /** Headers of every request to the app's server: app and phone facts, then the session token. */
    public static HashMap<String, String> headerMap = new HashMap<>();

    public static final int DEFAULT_COLOR = 0xFF1E88E5;
    /** The enterprise's theme colour, or DEFAULT_COLOR. */
    public static int enterpriseColor = DEFAULT_COLOR;
    /** The deep link's action ("enterprise") until it has been handled. */
    public static String deeplinkAction;
    /** The tour an enterprise deep link names. */
    public static String buildingIdforEnterprise;
    /** The account type the server gave at sign-in, e.g. "adminv2" or "agentv2". */
    public static String userType = "";
    public static UserData userData = new UserData();
    /** Token of the Panono cloud session. */
    public static String panonoToken;
}
