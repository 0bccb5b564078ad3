/*
 * Collects the string keys under which app settings and user data are stored; the class has only
 * static final fields and no methods.
 */
package com.mineTro.vrcameraphone.helpers;

public class DBHelper {

    public static final String DB_KEY_PROFILE = "DB_KEY_PROFILE";
    /**
     * The stored key is the string value, not the constant name, so the user name and password are
     * kept under "account" and "password".
     */
    public static final String DB_KEY_NAME_USER_NAME = "account";
    public static final String DB_KEY_NAME_USER_PASSWORD = "password";
    public static final String DB_KEY_NAME_USER_ID = "userId";                     //用来辨别 那个使用者

    public static final String DB_KEY_NAME_LOGIN_TYPE = "loginType";
    public static final String DB_KEY_SESSION_TOKEN = "DB_KEY_SESSION_TOKEN";

    /**
     * 紀錄使用者最後一次有在哪一個分類中拍過照的 category id
     */
    public static final String DB_KEY_NAME_CUSTOM_CATEGORY = "custom_category";

    public static final String DB_KEY_NAME_PANONO_ACCOUNT = "panonoAccount";
    public static final String DB_KEY_NAME_PANONO_PASSWORD = "panonoPassword";
    public static final String DB_KEY_NAME_PANONO_API_TOKEN = "panonoApiToken";
    public static final String DB_KEY_NAME_PANONO_SKIP_DIALOG = "skipPanonoDialog";

    public static final String DB_KEY_TEACH_START_SHOOT = "DB_KEY_TEACH_START_SHOOT";
    public static final String DB_KEY_TEACH_FIRST_ROTATOR = "DB_KEY_TEACH_FIRST_ROTATOR";
    public static final String DB_KEY_TEACH_GROUP = "DB_KEY_TEACH_GROUP";
    public static final String DB_KEY_TEACH_EDIT_SINGLE_PANO = "DB_KEY_TEACH_EDIT_SINGLE_PANO";

    public static final String DB_KEY_LAST_ENABLED_HDR = "DB_KEY_LAST_ENABLED_HDR";
    public static final String DB_KEY_LAST_COUNTDOWN = "DB_KEY_LAST_COUNTDOWN";

    /**
     * The value "IntroSlideInit" differs from the constant name, so code reading this setting must
     * use the constant, not a key built from its name.
     */
    public static final String DB_KEY_NAME_WELCOME_PAGE_INIT = "IntroSlideInit";


}
