/*
 * Sends the app's backend REST calls, plus photo-upload and panorama-detail requests, and reports
 * each outcome through HttpResultListener.onResult(isOk, msg, result), where msg sometimes carries
 * data such as an object id, a signed URL or a raw response body. Requests go out through three
 * clients: AndroidNetworking for the Firebase token and login, OkHttpUtils for most calls, and the
 * raw OkHttpClient field for copyPanorama. Most backend calls send the shared Globals.headerMap,
 * and the login and third-party methods write the session token and token type into that map, so
 * authenticated calls depend on a login having run first. Callbacks built on
 * VRcamServerHandleCallback react to server error code 1003 by logging in again with stored
 * credentials and re-running the original method through its TryAgainListener. Many methods also
 * update Globals state (userType, userData, buildingIdforEnterprise) before notifying the
 * listener.
 */
package com.mineTro.vrcameraphone.helpers;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.applications.BaseApplication;
import com.mineTro.vrcameraphone.model.ErrorResp;
import com.mineTro.vrcameraphone.model.LoginJsonResp;
import com.mineTro.vrcameraphone.model.PanonoPhotoItem;
import com.mineTro.vrcameraphone.model.ThirdPartyAccount;
import com.mineTro.vrcameraphone.model.apiParameter.BuildingsParameters;
import com.mineTro.vrcameraphone.model.apiParameter.BuildingsRespParameters;
import com.mineTro.vrcameraphone.model.apiParameter.CopyPanoParameters;
import com.mineTro.vrcameraphone.model.apiParameter.PanoramasParameters;
import com.mineTro.vrcameraphone.model.apiParameter.PropertiesBuildings;
import com.mineTro.vrcameraphone.model.apiParameter.PropertiesParameters;
import com.mineTro.vrcameraphone.model.firebase.FirebaseAuthObject;
import com.mineTro.vrcameraphone.model.firebase.Properties;
import com.mineTro.vrcameraphone.model.firebase.PropertiesData;
import com.mineTro.vrcameraphone.model.panono.single.DetailResp;
import com.mineTro.vrcameraphone.model.panono.single.EquirectangularResp;
import com.mineTro.vrcameraphone.model.streetView.StreetViewMeta;
import com.mineTro.vrcameraphone.model.users.CheckToken;
import com.mineTro.vrcameraphone.model.users.Profile;
import com.mineTro.vrcameraphone.utils.AnalysisUtils;
import com.mineTro.vrcameraphone.utils.Log;
import com.mineTro.vrcameraphone.utils.SettingPrefs;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpHelper {
    /**
     * Log tag used by the android.util.Log calls in updatePanorama and uploadMetadata; other log
     * calls in this class pass "OkHttpHelper" or their own tag directly.
     */
    private static final String TAG = "OkHttpHelper";

    /**
     * Named values for the isOk argument of HttpResultListener.onResult; some callbacks pass the
     * literals true and false instead, which carry the same meaning.
     */
    static final boolean SUCCESS = true;
    static final boolean FAIL = false;
    /**
     * 50 * 1000 = 50000, passed to connTimeOut, readTimeOut and writeTimeOut on the calls that
     * chain those setters; calls such as forgetPassword, createProperty and the photo-upload chain
     * don't chain them and keep the OkHttpUtils defaults.
     */
    static final long TIMEOUT = 50 * 1000;

    /**
     * Endpoint paths appended to Globals.BASE_URL, which must therefore end with a separator. The
     * trailing slash matters: the session-token login appends "{sessionToken}" directly to
     * API_USERS_LOGIN, giving api/v1/users/login/{sessionToken}.
     */
    static final String API_USERS_LOGIN = "api/v1/users/login/";
    static final String API_USERS_SIGNUP = "api/v2/users/signup/";
    static final String API_V2_USERS_PROFILE = "api/v2/users/profile";
    static final String API_V1_USERS_PROFILE = "api/v1/users/profile";
    static final String API_USERS_CHECK_EXIST = "api/v2/users/checkExist";
    static final String API_USERS_PASSWORD_FORGET = "api/v1/users/password/forget";
    static final String API_USERS_EMAIL_RESEND = "api/v2/users/signup/email/resend";
    static final String API_SYSTEM = "api/v1/system/";
    /**
     * Property endpoint: createProperty posts to it, updateProperty appends "/" plus the property
     * id, and deleteGroup sends a DELETE with a JSON body to it.
     */
    static final String API_GROUP = "api/v2/properties";
    static final String API_BUILDING = "api/v2/buildings";
    static final String API_PANORAMA = "api/v2/panoramas";
    static final String API_PANORAMA_COPY = "api/v2/panoramas/copy";

    /**
     * Same building path as API_BUILDING but with a trailing slash, so getBuildingForEnterprise
     * can append the id directly; getMarkersByBuildingId instead builds API_BUILDING + "/" + id.
     */
    static final String API_GET_BUILDING = "api/v2/buildings/";

    /**
     * Path probed by isTokenValid; only an HTTP 200 from it counts as a valid token.
     */
    static final String API_IS_TOKEN_VALID = "api/v2/users/checkToken";

    static final String API_IS_GET_FIREBASE_TOKEN = "api/v2/credential/firebaseToken";

    /**
     * Path used by getGcsToken to obtain a signed URL for a file name and content type passed as
     * query parameters.
     */
    static final String API_GCS_TOKEN = "api/v2/credential/gcsSignUrl";

    /**
     * Header names shared with the rest of the app. Within this class only HEADER_KEY_TOKEN and
     * HEADER_KEY_TOKEN_TYPE are read or written: login and third-party methods store them in
     * Globals.headerMap, and copyPanorama reads them back out.
     */
    public static final String HEADER_KEY_MOBILE_MANUFACTURER = "mineTro-Mobile-Manufacturer";
    public static final String HEADER_KEY_MOBILE_MODEL = "mineTro-Mobile-Model";
    public static final String HEADER_KEY_MOBILE_OS = "mineTro-Mobile-OS";
    public static final String HEADER_KEY_MOBILE_VERSION = "mineTro-Mobile-Version";
    public static final String HEADER_KEY_APP_VERSION = "mineTro-App-Version";
    public static final String HEADER_KEY_USER_ID = "mineTro-User-Id";
    public static final String HEADER_KEY_TOKEN = "mineTro-Token";
    public static final String HEADER_KEY_TOKEN_TYPE = "mineTro-Token-Type";
    public static final String HEADER_KEY_MINETRO_API_KEY = "minetro-api-key";
    public static final String HEADER_KEY_USER_NAME = "minetro-user-username";

    /**
     * Server error codes compared against ErrorResp.getCode(). Each method maps its own subset to
     * string resources, so one code can give different text: 1024 yields alert_body_already_signed
     * in signupForThirdParty but alert_body_signup_account_used in signup. Code 1003 is acted on
     * only inside VRcamServerHandleCallback.
     */
    public static final int ERROR_CODE_1001 = 1001;
    public static final int ERROR_CODE_1003 = 1003;
    public static final int ERROR_CODE_1007 = 1007;
    public static final int ERROR_CODE_1012 = 1012;
    public static final int ERROR_CODE_1024 = 1024;
    public static final int ERROR_CODE_1025 = 1025;
    public static final int ERROR_CODE_1026 = 1026;
    public static final int ERROR_CODE_1034 = 1034;
    public static final int ERROR_CODE_1035 = 1035;
    public static final int ERROR_CODE_11101 = 11101;
    public static final int ERROR_CODE_20036 = 20036;
    public static final int ERROR_CODE_11125 = 11125;

    /**
     * Codes checked by the property, building and panorama methods, mapped to
     * err_upload_building_limit and err_upload_panorama_limit respectively.
     */
    public static final int ERROR_CODE_2023 = 2023;
    public static final int ERROR_CODE_2025 = 2025;

    /**
     * Checked only by forgetPassword, where it selects err_forgetpasswd_8008_message.
     */
    public static final int ERROR_CODE_8008 = 8008;

    /**
     * Application object from BaseApplication.getAppContext(), cast to BaseApplication; it backs
     * the prefs field and lets VRcamServerHandleCallback read the stored "account" and "password"
     * entries.
     */
    BaseApplication appContext;

    /**
     * One client per helper instance, used only by copyPanorama; every other call goes through
     * AndroidNetworking or OkHttpUtils.
     */
    OkHttpClient client = new OkHttpClient();
    /**
     * Caller's context, used for string resources and toasts. uploadPhotoToUploadUrl casts it to
     * MainActivity unconditionally on error, so the upload chain requires a MainActivity here or
     * fails with ClassCastException; the 1003 logout path checks instanceof first.
     */
    Context mContext;
    /**
     * Preferences backed by the application context; doLogin records which login path last
     * succeeded under KEY_LOGIN_TYPE_EVENT.
     */
    SettingPrefs prefs;

    /**
     * Single result channel for every request method. isOk is the success flag; msg is an error
     * text on failure and, depending on the method, empty, a localized message, an object id, a
     * signed URL or the raw body on success; result is a parsed model, an ErrorResp on some
     * failures, or null.
     */
    public interface HttpResultListener {
        void onResult(boolean isOk, String msg, Object result);
    }

    /**
     * Takes only the caller's context; the application context and prefs are fetched here so
     * callbacks can use them later without the caller supplying them.
     */
    public OkHttpHelper(Context mContext) {
        this.mContext = mContext;
        appContext = (BaseApplication) BaseApplication.getAppContext();
        prefs = new SettingPrefs(appContext);
    }

    /**
     * Fetches a FirebaseAuthObject for the given user id by GET with the shared headers at low
     * priority; AndroidNetworking parses the JSON body into the object before onResponse runs.
     */
    public void getFirebaseToken(String userId, final HttpResultListener mHttpResultListener) {
        String urlString = Globals.BASE_URL + API_IS_GET_FIREBASE_TOKEN;
        AndroidNetworking.get(urlString)
                .addQueryParameter("userId", userId)
                .addHeaders(Globals.headerMap)
                .setPriority(Priority.LOW)
                .build()
                .getAsObject(FirebaseAuthObject.class, new ParsedRequestListener<FirebaseAuthObject>() {
                    @Override
                    public void onResponse(FirebaseAuthObject object) {
                        mHttpResultListener.onResult(SUCCESS, "", object);
                    }

                    // The error body is passed through untouched as msg, so it may be null when
                    // the request failed without any response body.
                    @Override
                    public void onError(ANError error) {
                        mHttpResultListener.onResult(FAIL, error.getErrorBody(), null);
                    }
                });
    }

    /**
     * Logs in with email and password as form fields. On success it records the user type and
     * installs the returned session token into Globals.headerMap, so every later request that
     * sends that map is authenticated with it.
     */
    public void doLogin(String email, String password, final HttpResultListener mHttpResultListener) {
        String urlString = Globals.BASE_URL + API_USERS_LOGIN;

        AndroidNetworking.post(urlString)
                .addHeaders(Globals.headerMap)
                .addBodyParameter("email", email)
                .addBodyParameter("password", password)
                .setPriority(Priority.LOW)
                .build()
                .getAsObject(LoginJsonResp.class, new ParsedRequestListener<LoginJsonResp>() {
                    @Override
                    public void onResponse(LoginJsonResp resp) {
                        // Each field is copied only when present, so a response without userType
                        // or sessionToken leaves the previous global value in place rather than
                        // clearing it.
                        if (resp.getUserType() != null) {
                            Globals.userType = resp.getUserType();
                        }
                        if (resp.getSessionToken() != null) {
                            // The token type header is set to a fixed literal together with the
                            // token, overwriting any third-party type written earlier by
                            // checkTokenForThirdPartyAccountExist.
                            Globals.headerMap.put(HEADER_KEY_TOKEN_TYPE, "minetro");
                            Globals.headerMap.put(HEADER_KEY_TOKEN, resp.getSessionToken());
                        }
                        // The stored value tells which login path succeeded last; the
                        // session-token overload writes "LoginSessionToken" instead.
                        prefs.setString("KEY_LOGIN_TYPE_EVENT", "LoginSuccessful");
                        mHttpResultListener.onResult(SUCCESS, "", resp);
                    }

                    @Override
                    public void onError(ANError e) {
                        String errMsg;
                        // A null error body or one mentioning UnknownHostException is reported as
                        // the network error string before any parsing is tried, because there is
                        // no server JSON to parse in those cases.
                        if (e.getErrorBody() == null || e.getErrorBody().contains("UnknownHostException")) {
                            errMsg = mContext.getString(R.string.err_network);
                        } else {
                            // Parses the error body into ErrorResp, whose code and msg drive the
                            // mapping below.
                            ErrorResp gsonErrorResp = e.getErrorAsObject(ErrorResp.class);

                            String msg = gsonErrorResp.getMsg();
                            // Order matters: codes 1026, 11101 and 20036 are checked before the
                            // message text, so a 1034 or 1035 response whose msg contains
                            // "password" becomes err_login_input, not the account-linked message.
                            // Codes 20036 and 1007 both map to err_login_verifiy_not_yet; any
                            // unlisted code shows the server's own msg.
                            if (gsonErrorResp.getCode() == ERROR_CODE_1026) {
                                errMsg = mContext.getString(R.string.err_msg_1026);
                            } else if (gsonErrorResp.getCode() == ERROR_CODE_11101) {
                                errMsg = mContext.getString(R.string.err_login_fblogin_duplicate);
                            } else if (gsonErrorResp.getCode() == ERROR_CODE_20036) {
                                errMsg = mContext.getString(R.string.err_login_verifiy_not_yet);
                            } else if (msg.contains("password")) {
                                errMsg = mContext.getString(R.string.err_login_input);
                            } else if(gsonErrorResp.getCode() == ERROR_CODE_1034){
                                errMsg = mContext.getString(R.string.account_already_signed_by_google);
                            } else if(gsonErrorResp.getCode() == ERROR_CODE_1035){
                                errMsg = mContext.getString(R.string.account_already_signed_by_facebook);
                            } else if(gsonErrorResp.getCode() == ERROR_CODE_1007){
                                errMsg = mContext.getString(R.string.err_login_verifiy_not_yet);
                            } else if(gsonErrorResp.getCode() == ERROR_CODE_1012){
                                errMsg = mContext.getString(R.string.errUserNotExist);
                            } else{
                                errMsg = msg;
                            }
                        }
                        mHttpResultListener.onResult(FAIL, errMsg, null);
                    }
                });
    }

    /**
     * Re-login using an existing session token instead of credentials; success handling matches
     * the email login except for the preference value written.
     */
    public void doLogin(String sessionToken, final HttpResultListener mHttpResultListener) {
        // The "{sessionToken}" placeholder is filled by addPathParameter below, so a token "abc"
        // targets api/v1/users/login/abc.
        String urlString = Globals.BASE_URL + API_USERS_LOGIN + "{sessionToken}";
        AndroidNetworking.post(urlString)
                .addHeaders(Globals.headerMap)
                .addPathParameter("sessionToken", sessionToken)
                .setPriority(Priority.LOW)
                .build()
                .getAsObject(LoginJsonResp.class, new ParsedRequestListener<LoginJsonResp>() {
                    @Override
                    public void onResponse(LoginJsonResp resp) {
                        if (resp.getUserType() != null) {
                            Globals.userType = resp.getUserType();
                        }
                        if (resp.getSessionToken() != null) {
                            Globals.headerMap.put(HEADER_KEY_TOKEN_TYPE, "minetro");
                            Globals.headerMap.put(HEADER_KEY_TOKEN, resp.getSessionToken());
                        }
                        prefs.setString("KEY_LOGIN_TYPE_EVENT", "LoginSessionToken");
                        mHttpResultListener.onResult(SUCCESS, "", resp);
                    }

                    @Override
                    public void onError(ANError e) {
                        // Same error mapping as the email login; a change to either copy has to be
                        // repeated in the other to keep messages consistent.
                        String errMsg;
                        if (e.getErrorBody() == null || e.getErrorBody().contains("UnknownHostException")) {
                            errMsg = mContext.getString(R.string.err_network);
                        } else {
                            ErrorResp gsonErrorResp = e.getErrorAsObject(ErrorResp.class);
                            String msg = gsonErrorResp.getMsg();
                            if (gsonErrorResp.getCode() == ERROR_CODE_1026) {
                                errMsg = mContext.getString(R.string.err_msg_1026);
                            } else if (gsonErrorResp.getCode() == ERROR_CODE_11101) {
                                errMsg = mContext.getString(R.string.err_login_fblogin_duplicate);
                            } else if (gsonErrorResp.getCode() == ERROR_CODE_20036) {
                                errMsg = mContext.getString(R.string.err_login_verifiy_not_yet);
                            } else if (msg.contains("password")) {
                                errMsg = mContext.getString(R.string.err_login_input);
                            } else if(gsonErrorResp.getCode() == ERROR_CODE_1034){
                                errMsg = mContext.getString(R.string.account_already_signed_by_google);
                            } else if(gsonErrorResp.getCode() == ERROR_CODE_1035){
                                errMsg = mContext.getString(R.string.account_already_signed_by_facebook);
                            } else if(gsonErrorResp.getCode() == ERROR_CODE_1007){
                                errMsg = mContext.getString(R.string.err_login_verifiy_not_yet);
                            } else if(gsonErrorResp.getCode() == ERROR_CODE_1012){
                                errMsg = mContext.getString(R.string.errUserNotExist);
                            } else{
                                errMsg = msg;
                            }
                        }
                        mHttpResultListener.onResult(FAIL, errMsg, null);
                    }
                });
    }

    /**
     * Checks whether the current session token in Globals.headerMap is still accepted. The retry
     * listener re-runs this same method, which VRcamServerHandleCallback invokes after a
     * successful automatic re-login on error code 1003.
     */
    public void isTokenValid(final HttpResultListener mHttpResultListener) {
        String urlString = Globals.BASE_URL + API_IS_TOKEN_VALID;
        TryAgainListener retryListener = new TryAgainListener() {
            @Override
            public void tryAgain() {
                isTokenValid(mHttpResultListener);
            }
        };
        // GET with the shared headers and the 50000 timeouts; the callback subclass supplies the
        // 1003 re-login behavior through super.onError.
        OkHttpUtils
                .get()
                .headers(Globals.headerMap)
                .url(urlString)
                .build()
                .connTimeOut(TIMEOUT)
                .readTimeOut(TIMEOUT)
                .writeTimeOut(TIMEOUT)
                .execute(new VRcamServerHandleCallback(retryListener) {
                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        // When the base class has handled code 1003 it sets ignoreError, and the
                        // outcome is then either a retried call that reports for itself or a
                        // logout; skipping here avoids a second, misleading FAIL report.
                        if(ignoreError) return;
                        mHttpResultListener.onResult(FAIL, "", null);
                    }

                    @Override
                    public void onResponse(String response) {
                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        if (response.code() == 200) {
                            mHttpResultListener.onResult(true, "", null);
                        }
                        return responseString;
                    }
                });
    }

    /**
     * Asks the server to resend the signup verification email for the address, using the shared
     * headers and the standard timeouts.
     */
    public void resend(final String email, final HttpResultListener mHttpResultListener) {
        String urlString = Globals.BASE_URL + API_USERS_EMAIL_RESEND;

        OkHttpUtils
                .post()
                .headers(Globals.headerMap)
                .url(urlString)
                .addParams("email", email)
                .build()
                .connTimeOut(TIMEOUT)
                .readTimeOut(TIMEOUT)
                .writeTimeOut(TIMEOUT)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // Starts from the generic resend failure text and switches to the network
                        // error string only when the exception's text contains
                        // UnknownHostException.
                        String errMsg = mContext.getString(R.string.err_resend);
                        String exceptionMessage = e.toString();
                        if (exceptionMessage.contains("UnknownHostException")) {
                            errMsg = mContext.getString(R.string.err_network);
                        }
                        mHttpResultListener.onResult(FAIL, errMsg, null);
                    }

                    @Override
                    public void onResponse(String response) {
                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        String resultString = "";
                        // Reports success with the suc_resend_passwd text and an empty-string
                        // result from within parseNetworkResponse, without checking
                        // response.code().
                        mHttpResultListener.onResult(true, mContext.getString(R.string.suc_resend_passwd), resultString);
                        return responseString;
                    }
                });
    }

    /**
     * Asks whether a user already exists for a third-party account token. Success requires status
     * 200, a parsable CheckToken body and isUserExist(); every other outcome reports FAIL with an
     * empty msg and null result.
     */
    public void checkTokenForThirdPartyAccountExist(final ThirdPartyAccount thirdPartyAccount, final HttpResultListener mHttpResultListener) {
        String urlString = Globals.BASE_URL + API_USERS_CHECK_EXIST;
        // The third-party type and token are written into the shared header map before the request
        // so the check authenticates with them; they remain in Globals.headerMap afterwards and
        // are sent with later requests until a login overwrites them.
        Globals.headerMap.put(HEADER_KEY_TOKEN_TYPE, thirdPartyAccount.getType());
        Globals.headerMap.put(HEADER_KEY_TOKEN, thirdPartyAccount.getToken());
        OkHttpUtils
                .get()
                .headers(Globals.headerMap)
                .url(urlString)
                .build()
                .connTimeOut(TIMEOUT)
                .readTimeOut(TIMEOUT)
                .writeTimeOut(TIMEOUT)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        mHttpResultListener.onResult(FAIL, e.getMessage(), null);
                    }

                    @Override
                    public void onResponse(String response) {
                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        CheckToken checkTokeObject;
                        if (response.code() == 200) {
                            Gson gson = new Gson();
                            try {
                                // A body that isn't valid CheckToken JSON throws
                                // JsonParseException, caught below and reported as FAIL.
                                checkTokeObject = gson.fromJson(responseString, CheckToken.class);
                                if (checkTokeObject.isUserExist()) {
                                    // userType is copied into Globals only when present, before
                                    // the listener runs, so the listener already sees the updated
                                    // value.
                                    if (checkTokeObject.getUserType() != null) {
                                        Globals.userType = checkTokeObject.getUserType();
                                    }
                                    mHttpResultListener.onResult(true, "", checkTokeObject);
                                } else {
                                    mHttpResultListener.onResult(FAIL, "", null);
                                }
                            } catch (JsonParseException e) {
                                mHttpResultListener.onResult(FAIL, "", null);
                            }
                        } else {
                            mHttpResultListener.onResult(FAIL, "", null);
                        }
                        return responseString;
                    }
                });
    }

    /**
     * Creates an account from a third-party token, sending the token, its type, the account name
     * and the country as form fields.
     */
    public void signupForThirdParty(
            final ThirdPartyAccount thirdPartyAccount,
            final String country,
            final HttpResultListener mHttpResultListener) {
        String urlString = Globals.BASE_URL + API_USERS_SIGNUP;
        OkHttpUtils
                .post()
                .headers(Globals.headerMap)
                .url(urlString)
                .addParams("token", thirdPartyAccount.getToken())
                .addParams("tokenType", thirdPartyAccount.getType())
                .addParams("name", thirdPartyAccount.getName())
                .addParams("country", country)
                .build()
                .connTimeOut(TIMEOUT)
                .readTimeOut(TIMEOUT)
                .writeTimeOut(TIMEOUT)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        String errMsg;
                        // Message selection: UnknownHostException text gives the network string; a
                        // null or empty exception message gives err_sign; otherwise the exception
                        // message is parsed as ErrorResp JSON and its code picks the text.
                        String exceptionMessage = e.toString();
                        if (exceptionMessage.contains("UnknownHostException")) {
                            errMsg = mContext.getString(R.string.err_network);
                        } else if (e.getMessage() == null || e.getMessage().isEmpty()) {
                            errMsg = mContext.getString(R.string.err_sign);
                        } else {
                            Gson gson = new Gson();
                            try {
                                ErrorResp gsonErrorResp = gson.fromJson(e.getMessage(), ErrorResp.class);
                                int code = gsonErrorResp.getCode();
                                // Code mapping for this path: 1007 gives err_sign_not_verified,
                                // 11125 err_sign_mail, 1024 alert_body_already_signed, 1001
                                // alert_body_signup_passowrd_too_short, and anything else
                                // err_sign.
                                if (code == ERROR_CODE_1007) {
                                    errMsg = mContext.getString(R.string.err_sign_not_verified);
                                } else if (code == ERROR_CODE_11125) {
                                    errMsg = mContext.getString(R.string.err_sign_mail);
                                } else if (code == ERROR_CODE_1024) {
                                    errMsg = mContext.getString(R.string.alert_body_already_signed);
                                } else if (code == ERROR_CODE_1001) {
                                    errMsg = mContext.getString(R.string.alert_body_signup_passowrd_too_short);
                                } else {
                                    errMsg = mContext.getString(R.string.err_sign);
                                }
                            } catch (JsonParseException jsonError) {
                                // When the message isn't JSON, err_sign is shown with the parser's
                                // exception text appended after ", error msg = ".
                                errMsg = mContext.getString(R.string.err_sign) + ", error msg = " + jsonError.toString();
                            }
                        }
                        mHttpResultListener.onResult(FAIL, errMsg, null);
                    }

                    @Override
                    public void onResponse(String response) {
                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        int statusCode = response.code();
                        // The condition reduces to 200 through 299: a 201 parses the
                        // LoginJsonResp, while a 302 reports FAIL with err_login.
                        if (statusCode == 200 || (statusCode >= 200 && statusCode <= 299)) {
                            Gson gson = new Gson();
                            LoginJsonResp resp = gson.fromJson(responseString, LoginJsonResp.class);
                            if (resp.getUserType() != null) {
                                Globals.userType = resp.getUserType();
                            }
                            // The session token is copied into the header map only for the account
                            // type that matches this literal, compared case-insensitively; for
                            // other types the map keeps whatever token is already there.
                            if (thirdPartyAccount.getType().equalsIgnoreCase("wechat")) {
                                Globals.headerMap.put(HEADER_KEY_TOKEN, resp.getSessionToken());
                            }
                            mHttpResultListener.onResult(true, "", resp);
                        } else {
                            mHttpResultListener.onResult(FAIL, mContext.getString(R.string.err_login), null);
                        }
                        return responseString;
                    }
                });
    }

    /**
     * Creates an email account; the email is sent both as email and as name, together with
     * password and country.
     */
    public void signup(
            final String email,
            final String password,
            final String country,
            final HttpResultListener mHttpResultListener) {
        String urlString = Globals.BASE_URL + API_USERS_SIGNUP;
        OkHttpUtils
                .post()
                .headers(Globals.headerMap)
                .url(urlString)
                .addParams("email", email)
                .addParams("name", email)
                .addParams("password", password)
                .addParams("country", country)
                .build()
                .connTimeOut(TIMEOUT)
                .readTimeOut(TIMEOUT)
                .writeTimeOut(TIMEOUT)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        String errMsg;
                        String exceptionMessage = e.toString();
                        if (exceptionMessage.contains("UnknownHostException")) {
                            errMsg = mContext.getString(R.string.err_network);
                        } else if (e.getMessage() == null || e.getMessage().isEmpty()) {
                            errMsg = mContext.getString(R.string.err_sign);
                        } else {
                            Gson gson = new Gson();
                            try {
                                ErrorResp gsonErrorResp = gson.fromJson(e.getMessage(), ErrorResp.class);
                                int code = gsonErrorResp.getCode();
                                // Mapping differs from signupForThirdParty: here 1024 gives
                                // alert_body_signup_account_used, while 1034 and 1035 both give
                                // alert_body_already_signed.
                                if (code == ERROR_CODE_1007) {
                                    errMsg = mContext.getString(R.string.err_sign_not_verified);
                                } else if (code == ERROR_CODE_11125) {
                                    errMsg = mContext.getString(R.string.err_sign_mail);
                                } else if (code == ERROR_CODE_1024) {
                                    errMsg = mContext.getString(R.string.alert_body_signup_account_used);
                                } else if (code == ERROR_CODE_1001) {
                                    errMsg = mContext.getString(R.string.alert_body_signup_passowrd_too_short);
                                } else if(code == ERROR_CODE_1034){
                                    errMsg = mContext.getString(R.string.alert_body_already_signed);
                                } else if(code == ERROR_CODE_1035){
                                    errMsg = mContext.getString(R.string.alert_body_already_signed);
                                } else {
                                    errMsg = mContext.getString(R.string.err_sign);
                                }
                            } catch (JsonParseException jsonError) {
                                // Unparsable error messages show err_sign followed by ", error msg
                                // = " and the Gson exception text.
                                errMsg = mContext.getString(R.string.err_sign) + ", error msg = " + jsonError.toString();
                            }
                        }
                        mHttpResultListener.onResult(FAIL, errMsg, null);
                    }

                    @Override
                    public void onResponse(String response) {
                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        // Reports true whenever this method runs. If the body parses, the Profile
                        // is stored in Globals.userData and returned; if parsing throws,
                        // Globals.userData keeps its old profile and the listener receives a null
                        // result.
                        String responseString = response.body().string();
                        Profile profileObject = null;
                        Gson gson = new Gson();
                        try {
                            profileObject = gson.fromJson(responseString, Profile.class);
                            Globals.userData.setProfile(profileObject);
                        } catch (JsonParseException jsonError) {
                            //nothing has to do
                        }
                        mHttpResultListener.onResult(true, "", profileObject);
                        return responseString;
                    }
                });
    }

    /**
     * Loads the current user's profile from the v2 endpoint with the shared headers and stores it
     * in global state for the rest of the app.
     */
    public void getProfileDataV2(final HttpResultListener mHttpResultListener) {
        String urlString = Globals.BASE_URL + API_V2_USERS_PROFILE;
        OkHttpUtils
                .get()
                .headers(Globals.headerMap)
                .url(urlString)
                .build()
                .connTimeOut(TIMEOUT)
                .readTimeOut(TIMEOUT)
                .writeTimeOut(TIMEOUT)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        mHttpResultListener.onResult(FAIL, e.toString(), null);
                    }

                    @Override
                    public void onResponse(String response) {
                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        Profile profileObject;
                        // Only status 200 is parsed. The profile is pushed into Globals.userData
                        // and AnalysisUtils and the raw JSON is logged before the listener runs,
                        // so listeners can read the globals immediately.
                        if (response.code() == 200) {
                            Gson gson = new Gson();
                            try {
                                profileObject = gson.fromJson(responseString, Profile.class);
                                Globals.userData.setProfile(profileObject);
                                AnalysisUtils.setProfile(profileObject);
                                Log.json(responseString);
                                mHttpResultListener.onResult(true, "", profileObject);
                            } catch (JsonParseException jsonError) {
                                // A body that isn't valid Profile JSON and a non-200 status both
                                // report FAIL with err_login.
                                mHttpResultListener.onResult(FAIL, mContext.getString(R.string.err_login), null);
                            }
                        } else {
                            mHttpResultListener.onResult(FAIL, mContext.getString(R.string.err_login), null);
                        }
                        return responseString;
                    }
                });
    }

    /**
     * 更新profile的occupation欄位
     */
    public void updateProfile(int occupationCode, String occupationCustom, final HttpResultListener mHttpResultListener) {
        // Posts the occupation fields to the v1 profile endpoint; occupationCode is sent as its
        // decimal string, e.g. 3 becomes "3".
        String urlString = Globals.BASE_URL + API_V1_USERS_PROFILE;
        OkHttpUtils
                .post()
                .headers(Globals.headerMap)
                .url(urlString)
                .addParams("occupationCode", String.valueOf(occupationCode))
                .addParams("occupationCustom", occupationCustom)
                .build()
                .connTimeOut(TIMEOUT)
                .readTimeOut(TIMEOUT)
                .writeTimeOut(TIMEOUT)
                .execute(new StringCallback() {
                    @Override public void onError(Call call, Exception e) {
                        android.util.Log.e("update profile", "Exception = " + e.toString());
                        mHttpResultListener.onResult(FAIL, e.toString(), null);
                    }

                    @Override public void onResponse(String response) {
                    }

                    @Override public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        // Only status 200 counts as success; any other status reaching this method
                        // reports err_updateProfileErr.
                        if (response.code() == 200) {
                            android.util.Log.e("update profile", "success");
                            mHttpResultListener.onResult(true, "", null);
                        } else {
                            String errMsg = mContext.getString(R.string.err_updateProfileErr);
                            mHttpResultListener.onResult(FAIL, errMsg, null);
                        }
                        return responseString;
                    }
                });
    }

    /**
     * 更新profile的name、profileUrl、company、phone欄位
     */
    public void updateProfile(final String name, final String profileUrl, final String company, final String phone, final HttpResultListener mHttpResultListener) {

        // Re-invokes this overload with the same four values when VRcamServerHandleCallback
        // re-logs in after error code 1003.
        TryAgainListener retryListener = new TryAgainListener() {
            @Override
            public void tryAgain() {
                updateProfile(name, profileUrl, company, phone, mHttpResultListener);
            }
        };
        String urlString = Globals.BASE_URL + API_V1_USERS_PROFILE;
        // The company argument is sent under the form field companyDisplayName; the other values
        // keep their own names.
        OkHttpUtils
                .post()
                .headers(Globals.headerMap)
                .url(urlString)
                .addParams("profileUrl", profileUrl)
                .addParams("name", name)
                .addParams("phone", phone)
                .addParams("companyDisplayName", company)
                .build()
                .connTimeOut(TIMEOUT)
                .readTimeOut(TIMEOUT)
                .writeTimeOut(TIMEOUT)
                .execute(new VRcamServerHandleCallback(retryListener) {
                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if(ignoreError) return;
                        e.getMessage();
                        String errMsg;
                        // Message selection: UnknownHostException text gives the network string;
                        // an empty message gives err_updateProfileErr; otherwise the server's
                        // ErrorResp msg is shown as-is, with no code mapping on this path.
                        if (e.toString().contains("UnknownHostException")) {
                            errMsg = mContext.getString(R.string.err_network);
                        } else if (e.getMessage() == null || e.getMessage().isEmpty()) {
                            errMsg = mContext.getString(R.string.err_updateProfileErr);
                        } else {
                            Gson gson = new Gson();
                            try {
                                ErrorResp gsonErrorResp = gson.fromJson(e.getMessage(), ErrorResp.class);
                                gsonErrorResp.getCode();
                                errMsg = gsonErrorResp.getMsg();
                            } catch (JsonParseException jsonError) {
                                // Unparsable error messages are logged and fall back to
                                // err_updateProfileErr.
                                android.util.Log.e("MainAct", "unknown server resp error");
                                errMsg = mContext.getString(R.string.err_updateProfileErr);
                            }
                        }
                        mHttpResultListener.onResult(FAIL, errMsg, null);
                    }

                    @Override public void onResponse(String response) {
                    }

                    @Override public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        int statusCode = response.code();
                        response.message();

                        // Only status exactly 200 is success; any other status reaching
                        // parseNetworkResponse reports err_updateProfileErr with null result.
                        if (statusCode == 200) {
                            mHttpResultListener.onResult(SUCCESS, "", null);
                        } else {
                            String errMsg = mContext.getString(R.string.err_updateProfileErr);
                            mHttpResultListener.onResult(FAIL, errMsg, null);
                        }
                        return responseString;
                    }
                });
    }

    /**
     * Queries the system endpoint for version information without the shared headers; deviceType
     * is fixed to "android" and version is the caller's value.
     */
    public void getVersionFromServer(String version, final HttpResultListener mHttpResultListener) {
        String urlString = Globals.BASE_URL + API_SYSTEM;
        OkHttpUtils
                .get()
                .url(urlString)
                .addParams("deviceType", "android")
                .addParams("version", version)
                .build()
                .connTimeOut(TIMEOUT)
                .readTimeOut(TIMEOUT)
                .writeTimeOut(TIMEOUT)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        mHttpResultListener.onResult(FAIL, "", null);
                    }

                    @Override
                    public void onResponse(String response) {
                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        if (response.code() == 200) {
                            // On 200 the raw response body travels back as msg with a null result,
                            // so the caller parses it; any other status or an error reports FAIL
                            // with an empty msg.
                            mHttpResultListener.onResult(true, responseString, null);
                        } else {
                            mHttpResultListener.onResult(FAIL, "", null);
                        }
                        return responseString;
                    }
                });
    }

    /**
     * Downloads a URL into destDir/destFileName and forwards each callback event to the caller's
     * FileCallBack; the wrapper exists because OkHttpUtils needs a FileCallBack built with the
     * destination while the caller's instance only receives events.
     */
    public void download(String url, String destDir, String destFileName, final FileCallBack fileCallBack) {
        OkHttpUtils
            .get()
            .url(url)
            .build()
            .connTimeOut(TIMEOUT)
            .readTimeOut(TIMEOUT)
            .writeTimeOut(TIMEOUT)
            .execute(new FileCallBack(destDir, destFileName)
            {
                @Override public void onError(Call call, Exception e) {
                    fileCallBack.onError(call, e);
                }

                @Override public void onResponse(File response) {
                    fileCallBack.onResponse(response);
                }

                // super.inProgress(progress) runs first so the base class keeps its own progress
                // handling, then the caller gets both progress and total.
                @Override public void inProgress(float progress, long total) {
                    super.inProgress(progress);
                    fileCallBack.inProgress(progress, total);
                }
            });
    }

    /**
     * Requests a password-reset email for the address. No timeout setters are chained, so the
     * OkHttpUtils defaults apply.
     */
    public void forgetPassword(final String email, final HttpResultListener httpResultListener) {
        String urlString = Globals.BASE_URL + API_USERS_PASSWORD_FORGET;

        OkHttpUtils.post().headers(Globals.headerMap).url(urlString).addParams("email", email).build().execute(new StringCallback() {
            @Override public void onError(Call call, Exception e) {
                String errMsg;
                // UnknownHostException text gives the network string; an empty message gives
                // err_forgetpasswd; otherwise only code 8008 has its own text and every other code
                // or parse failure falls back to err_forgetpasswd.
                if (e.toString().contains("UnknownHostException")) {
                    errMsg = mContext.getString(R.string.err_network);
                } else if (e.getMessage() == null || e.getMessage().isEmpty()) {
                    errMsg = mContext.getString(R.string.err_forgetpasswd);
                } else {
                    Gson gson = new Gson();
                    try {
                        ErrorResp gsonErrorResp = gson.fromJson(e.getMessage(), ErrorResp.class);
                        int code = gsonErrorResp.getCode();
                        if (code == ERROR_CODE_8008) {
                            errMsg = mContext.getString(R.string.err_forgetpasswd_8008_message);
                        } else {
                            errMsg = mContext.getString(R.string.err_forgetpasswd);
                        }
                    } catch (JsonParseException jsonError) {
                        errMsg = mContext.getString(R.string.err_forgetpasswd);
                    }
                }
                httpResultListener.onResult(FAIL, errMsg, null);
            }

            @Override public void onResponse(String response) {
            }

            @Override public String parseNetworkResponse(Response response) throws IOException {
                String responseString = response.body().string();
                // Only status 200 notifies the listener from this method, with an empty msg and
                // null result.
                if (response.code() == 200) {
                    httpResultListener.onResult(true, "", null);
                }
                return responseString;
            }
        });
    }

    // create property
    public void createProperty(final PropertiesData propertiesData, final PropertiesBuildings propertiesBuildings, final HttpResultListener httpResultListener) {
        // Re-issues the same create with the same data when the base callback has re-logged in
        // after error code 1003.
        TryAgainListener retryListener = new TryAgainListener() {
            @Override
            public void tryAgain() {
                createProperty(propertiesData, propertiesBuildings, httpResultListener);
            }
        };
        String urlString = Globals.BASE_URL + API_GROUP;
        // The buildings object is serialized to a JSON string and sent as a single form field next
        // to name and buildingIndex, so the server receives JSON nested inside form encoding.
        String buildingsJsonString = new Gson().toJson(propertiesBuildings);

        String buildingIndex = propertiesData.getBuildingIndex();
        OkHttpUtils.post().headers(Globals.headerMap).url(urlString)
            .addParams("name", propertiesData.getName())
            .addParams("buildings", buildingsJsonString)
            .addParams("buildingIndex", buildingIndex)
            .build()
            .execute(new VRcamServerHandleCallback(retryListener) {
                @Override
                public void onError(Call call, Exception e) {
                    super.onError(call, e);
                    if(ignoreError) return;
                    // resp stays null unless the exception message parses, and is passed as the
                    // result so callers can inspect the server code themselves. Gson returns null
                    // for null or empty input, which is turned into JsonParseException so it
                    // reaches the same fallback as malformed text.
                    ErrorResp resp = null;
                    String errMsg;
                    if (e.toString().contains("UnknownHostException")) {
                        errMsg = mContext.getString(R.string.err_network);
                    } else {
                        Gson gson = new Gson();
                        try {
                            resp = gson.fromJson(e.getMessage(), ErrorResp.class);
                            if (resp == null) throw new JsonParseException("no error body");
                            // Shared mapping for the property, building and panorama calls: 2023
                            // gives err_upload_building_limit, 2025 err_upload_panorama_limit,
                            // 1025 error_1025, and any other code shows the server's msg.
                            if (resp.getCode() == OkHttpHelper.ERROR_CODE_2023) {
                                errMsg = mContext.getString(R.string.err_upload_building_limit);
                            } else if (resp.getCode() == OkHttpHelper.ERROR_CODE_2025) {
                                errMsg = mContext.getString(R.string.err_upload_panorama_limit);
                            } else if (resp.getCode() == ERROR_CODE_1025) {
                                errMsg = mContext.getString(R.string.error_1025);
                            } else {
                                errMsg = resp.getMsg();
                            }
                        } catch (JsonParseException jsonError) {
                            errMsg = mContext.getString(R.string.err_network);
                        }
                    }
                    httpResultListener.onResult(FAIL, errMsg, resp);
                }

                @Override
                public void onResponse(String response) {

                }

                @Override
                public String parseNetworkResponse(Response response) throws IOException {
                    String responseString = response.body().string();
                    // Integer division accepts 200 through 399: 200/200 and 399/200 are both 1,
                    // while 199/200 is 0 and 400/200 is 2.
                    if (response.code() / 200 == 1) {
                        try {
                            // Builds a PropertiesData from the response's objectId and name and
                            // wraps it in Properties; a missing key raises JSONException and
                            // reports FAIL with the exception text. The listener runs before the
                            // analytics event is sent.
                            JSONObject jsonObject = new JSONObject(responseString);
                            PropertiesData pd = new PropertiesData();
                            pd.setObjectId(jsonObject.getString("objectId"));
                            pd.setName(jsonObject.getString("name"));
                            Properties properties = new Properties();
                            properties.setData(pd);
                            httpResultListener.onResult(SUCCESS, "", properties);
                            AnalysisUtils.sendEventToAll("CreateGroup", "Successful", "GroupId", jsonObject.getString("objectId"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            httpResultListener.onResult(FAIL, e.toString(), null);
                        }
                    }
                    return responseString;
                }
            });

    }

    // update property
    public void updateProperty(final String propertyId, final PropertiesParameters propertiesParameters, final HttpResultListener httpResultListener) {
        // Re-issues the same update when the base callback has re-logged in after error code 1003.
        TryAgainListener retryListener = new TryAgainListener() {
            @Override
            public void tryAgain() {
                updateProperty(propertyId, propertiesParameters, httpResultListener);
            }
        };
        // PUT to the property's own URL, API_GROUP + "/" + propertyId, with the parameters
        // serialized by Gson as the JSON body.
        String urlString = Globals.BASE_URL + API_GROUP + "/" + propertyId;
        String json = new Gson().toJson(propertiesParameters);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        OkHttpUtils
                .put()
                .headers(Globals.headerMap)
                .url(urlString)
                .requestBody(body)
                .build()
                .execute(new VRcamServerHandleCallback(retryListener) {
                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if(ignoreError) return;
                        ErrorResp resp = null;
                        String errMsg;
                        if (e.toString().contains("UnknownHostException")) {
                            errMsg = mContext.getString(R.string.err_network);
                        } else {
                            Gson gson = new Gson();
                            try {
                                resp = gson.fromJson(e.getMessage(), ErrorResp.class);
                                if (resp == null) throw new JsonParseException("no error body");
                                if (resp.getCode() == OkHttpHelper.ERROR_CODE_2023) {
                                    errMsg = mContext.getString(R.string.err_upload_building_limit);
                                } else if (resp.getCode() == OkHttpHelper.ERROR_CODE_2025) {
                                    errMsg = mContext.getString(R.string.err_upload_panorama_limit);
                                } else if (resp.getCode() == ERROR_CODE_1025) {
                                    errMsg = mContext.getString(R.string.error_1025);
                                } else {
                                    errMsg = resp.getMsg();
                                }
                            } catch (JsonParseException jsonError) {
                                errMsg = mContext.getString(R.string.err_network);
                            }
                        }
                        httpResultListener.onResult(FAIL, errMsg, resp);
                    }

                    @Override
                    public void onResponse(String response) {

                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        // Any status from 200 to 399 reports success with no data; the server's
                        // body isn't parsed.
                        if (response.code() / 200 == 1) {
                            httpResultListener.onResult(SUCCESS, "", null);
                        }
                        return responseString;
                    }
                });

    }

    // create building
    public void createBuilding(final String buildingName, final String buildingDesc, final HttpResultListener listener) {
        // Convenience overload that authenticates with the shared Globals.headerMap.
        createBuilding(Globals.headerMap, buildingName, buildingDesc, listener);
    }

    public void createBuilding(final HashMap<String, String> headerHashMap, final String buildingName, final String buildingDesc, final HttpResultListener httpResultListener) {

        // A pending Globals.buildingIdforEnterprise diverts creation to the enterprise variant,
        // which sends it as productNumber; otherwise a plain building with name and description is
        // posted.
        if (Globals.buildingIdforEnterprise != null) {
            createBuildingForEnterprise(headerHashMap, buildingName, buildingDesc, httpResultListener);
        } else {
            // The retry re-enters the four-argument overload, so the enterprise check is evaluated
            // again on each retry.
            TryAgainListener retryListener = new TryAgainListener() {
                @Override
                public void tryAgain() {
                    createBuilding(headerHashMap, buildingName, buildingDesc, httpResultListener);
                }
            };

            String urlString = Globals.BASE_URL + API_BUILDING;
            Log.d("api = %s , name = %s, desc = %s", API_BUILDING, buildingName, buildingDesc);
            OkHttpUtils.post().headers(headerHashMap).url(urlString).addParams("name", buildingName).addParams("description", buildingDesc).build()
                    .execute(new VRcamServerHandleCallback(retryListener) {
                        @Override
                        public void onError(Call call, Exception e) {
                            super.onError(call, e);
                            if(ignoreError) return;
                            ErrorResp resp = null;
                            String errMsg;
                            if (e.toString().contains("UnknownHostException")) {
                                errMsg = mContext.getString(R.string.err_network);
                            } else {
                                Gson gson = new Gson();
                                try {
                                    resp = gson.fromJson(e.getMessage(), ErrorResp.class);
                                    if (resp == null) throw new JsonParseException("no error body");
                                    if (resp.getCode() == OkHttpHelper.ERROR_CODE_2023) {
                                        errMsg = mContext.getString(R.string.err_upload_building_limit);
                                    } else if (resp.getCode() == OkHttpHelper.ERROR_CODE_2025) {
                                        errMsg = mContext.getString(R.string.err_upload_panorama_limit);
                                    } else if (resp.getCode() == ERROR_CODE_1025) {
                                        errMsg = mContext.getString(R.string.error_1025);
                                    } else {
                                        errMsg = resp.getMsg();
                                    }
                                } catch (JsonParseException jsonError) {
                                    // Unlike the other building and property calls, an unparsable
                                    // error here is reported with the literal "JsonParseError"
                                    // rather than the network string.
                                    errMsg = "JsonParseError";
                                }
                            }
                            httpResultListener.onResult(FAIL, errMsg, resp);
                        }

                        @Override
                        public void onResponse(String response) {

                        }

                        @Override
                        public String parseNetworkResponse(Response response) throws IOException {
                            String responseString = response.body().string();
                            Log.json(responseString);
                            if (response.code() / 200 == 1) {
                                try {
                                    JSONObject jsonObject = new JSONObject(responseString);
                                    // The new building's objectId is returned in msg with a null
                                    // result; the analytics event is sent after the listener runs.
                                    httpResultListener.onResult(SUCCESS, jsonObject.getString("objectId"), null);
                                    AnalysisUtils.sendEventToAll("CreateLivetour", "Successful", "BuildingId", jsonObject.getString("objectId"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    httpResultListener.onResult(FAIL, e.toString(), null);
                                }
                            }
                            return responseString;
                        }
                    });
        }
    }

    /**
     * Creates a building tied to the pending Globals.buildingIdforEnterprise value, sent as the
     * productNumber form field.
     */
    public void createBuildingForEnterprise(final HashMap<String, String> headerHashMap, final String buildingName, final String buildingDesc, final HttpResultListener httpResultListener) {
        TryAgainListener retryListener = new TryAgainListener() {
            @Override
            public void tryAgain() {
                // The retry goes through createBuilding rather than this method; the global is
                // cleared only on success, so after a failed attempt the retry still takes the
                // enterprise branch.
                createBuilding(headerHashMap, buildingName, buildingDesc, httpResultListener);
            }
        };
        String urlString = Globals.BASE_URL + API_BUILDING;

        OkHttpUtils
                .post()
                .headers(headerHashMap)
                .url(urlString)
                .addParams("name", buildingName)
                .addParams("description", buildingDesc)
                .addParams("productNumber", Globals.buildingIdforEnterprise)
                .build()
                .execute(new VRcamServerHandleCallback(retryListener) {
                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if(ignoreError) return;
                        ErrorResp resp = null;
                        String errMsg;
                        if (e.toString().contains("UnknownHostException")) {
                            errMsg = mContext.getString(R.string.err_network);
                        } else {
                            Gson gson = new Gson();
                            try {
                                resp = gson.fromJson(e.getMessage(), ErrorResp.class);
                                if (resp == null) throw new JsonParseException("no error body");
                                if (resp.getCode() == OkHttpHelper.ERROR_CODE_2023) {
                                    errMsg = mContext.getString(R.string.err_upload_building_limit);
                                } else if (resp.getCode() == OkHttpHelper.ERROR_CODE_2025) {
                                    errMsg = mContext.getString(R.string.err_upload_panorama_limit);
                                } else if (resp.getCode() == ERROR_CODE_1025) {
                                    errMsg = mContext.getString(R.string.error_1025);
                                } else {
                                    errMsg = resp.getMsg();
                                }
                            } catch (JsonParseException jsonError) {
                                errMsg = mContext.getString(R.string.err_network);
                            }
                        }
                        httpResultListener.onResult(FAIL, errMsg, resp);
                    }

                    @Override
                    public void onResponse(String response) {

                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        if (response.code() / 200 == 1) {
                            // The pending id is cleared as soon as a 200–399 status arrives,
                            // before the body is parsed, so even a JSONException below leaves
                            // later createBuilding calls on the plain path.
                            Globals.buildingIdforEnterprise = null;
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                httpResultListener.onResult(SUCCESS, jsonObject.getString("objectId"), null);
                                AnalysisUtils.sendEventToAll("CreateLivetour", "Successful", "BuildingId", jsonObject.getString("objectId"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                httpResultListener.onResult(FAIL, e.toString(), null);
                            }
                        }
                        return responseString;
                    }
                });
    }

    // delete property
    public void deleteGroup(final String[] arrObjectId, final HttpResultListener httpResultListener) {
        // Re-issues the same delete with the same ids when the base callback has re-logged in
        // after error code 1003.
        TryAgainListener retryListener = new TryAgainListener() {
            @Override
            public void tryAgain() {
                deleteGroup(arrObjectId, httpResultListener);
            }
        };
        String urlString = Globals.BASE_URL + API_GROUP;

        // The ids travel as a JSON body on a DELETE, e.g. ids "a" and "b" become
        // {"properties":["a","b"]}.
        HashMap<String, String[]> emptyPanoramas = new HashMap<>();
        emptyPanoramas.put("properties", arrObjectId);
        String json = new Gson().toJson(emptyPanoramas);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        OkHttpUtils
                .delete()
                .headers(Globals.headerMap)
                .url(urlString)
                .requestBody(body)
                .build()
                .execute(new VRcamServerHandleCallback(retryListener) {
                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if(ignoreError) return;
                        ErrorResp resp = null;
                        String errMsg;
                        if (e.toString().contains("UnknownHostException")) {
                            errMsg = mContext.getString(R.string.err_network);
                        } else {
                            Gson gson = new Gson();
                            try {
                                resp = gson.fromJson(e.getMessage(), ErrorResp.class);
                                if (resp == null) throw new JsonParseException("no error body");
                                if (resp.getCode() == OkHttpHelper.ERROR_CODE_2023) {
                                    errMsg = mContext.getString(R.string.err_upload_building_limit);
                                } else if (resp.getCode() == OkHttpHelper.ERROR_CODE_2025) {
                                    errMsg = mContext.getString(R.string.err_upload_panorama_limit);
                                } else if (resp.getCode() == ERROR_CODE_1025) {
                                    errMsg = mContext.getString(R.string.error_1025);
                                } else {
                                    errMsg = resp.getMsg();
                                }
                            } catch (JsonParseException jsonError) {
                                errMsg = mContext.getString(R.string.err_network);
                            }
                        }
                        httpResultListener.onResult(FAIL, errMsg, resp);
                    }

                    @Override
                    public void onResponse(String response) {

                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        if (response.code() / 200 == 1) {
                            // One DeleteGroup analytics event is sent per id, so deleting 3
                            // properties sends 3 events, then the listener is called once.
                            for (int i = 0; i < arrObjectId.length; i++) {
                                AnalysisUtils.sendEventToAll("DeleteGroup", "Successful");
                            }
                            httpResultListener.onResult(SUCCESS, "", null);
                        }
                        return responseString;
                    }
                });
    }

    // delete building
    public void deleteBuilding(final String[] arrObjectId, final HttpResultListener httpResultListener) {
        TryAgainListener retryListener = new TryAgainListener() {
            @Override
            public void tryAgain() {
                deleteBuilding(arrObjectId, httpResultListener);
            }
        };
        String urlString = Globals.BASE_URL + API_BUILDING;

        // Body is {"buildings":[ids]}, sent on a DELETE to API_BUILDING; one DeleteLivetour event
        // is sent per id on success.
        HashMap<String, String[]> deleteBuilding = new HashMap<>();
        deleteBuilding.put("buildings", arrObjectId);
        String json = new Gson().toJson(deleteBuilding);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        OkHttpUtils
                .delete()
                .headers(Globals.headerMap)
                .url(urlString)
                .requestBody(body)
                .build()
                .execute(new VRcamServerHandleCallback(retryListener) {
                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if(ignoreError) return;
                        ErrorResp resp = null;
                        String errMsg;
                        if (e.toString().contains("UnknownHostException")) {
                            errMsg = mContext.getString(R.string.err_network);
                        } else {
                            Gson gson = new Gson();
                            try {
                                resp = gson.fromJson(e.getMessage(), ErrorResp.class);
                                if (resp == null) throw new JsonParseException("no error body");
                                if (resp.getCode() == OkHttpHelper.ERROR_CODE_2023) {
                                    errMsg = mContext.getString(R.string.err_upload_building_limit);
                                } else if (resp.getCode() == OkHttpHelper.ERROR_CODE_2025) {
                                    errMsg = mContext.getString(R.string.err_upload_panorama_limit);
                                } else if (resp.getCode() == ERROR_CODE_1025) {
                                    errMsg = mContext.getString(R.string.error_1025);
                                } else {
                                    errMsg = resp.getMsg();
                                }
                            } catch (JsonParseException jsonError) {
                                errMsg = mContext.getString(R.string.err_network);
                            }
                        }
                        httpResultListener.onResult(FAIL, errMsg, resp);
                    }

                    @Override
                    public void onResponse(String response) {

                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        if (response.code() / 200 == 1) {
                            for (int i = 0; i < arrObjectId.length; i++) {
                                AnalysisUtils.sendEventToAll("DeleteLivetour", "Successful");
                            }
                            httpResultListener.onResult(SUCCESS, "", null);
                        }
                        return responseString;
                    }
                });
    }

    public void getBuildingForEnterprise(String buildingId, final HttpResultListener httpResultListener) {
        // Looks the building up by product number rather than object id via the type=productNumber
        // query; the id is appended without encoding.
        String urlString = Globals.BASE_URL + API_GET_BUILDING + buildingId + "?type=productNumber";
        OkHttpUtils.get().headers(Globals.headerMap).url(urlString).build().execute(new StringCallback() {
            @Override public void onError(Call call, Exception e) {
                httpResultListener.onResult(FAIL, e.toString(), null);
            }

            @Override public void onResponse(String response) {
            }

            @Override public String parseNetworkResponse(Response response) throws IOException {
                String responseString = response.body().string();
                // A 200–399 response is parsed as BuildingsRespParameters and only its objectId is
                // returned, in msg; unparsable JSON reports FAIL with an empty msg.
                if (response.code() / 200 == 1) {
                    Gson gson = new Gson();
                    try {
                        BuildingsRespParameters buildingsRespParameters = gson.fromJson(responseString, BuildingsRespParameters.class);
                        String objectId = buildingsRespParameters.getObjectId();
                        httpResultListener.onResult(SUCCESS, objectId, null);

                    } catch (JsonParseException jsonError) {
                        httpResultListener.onResult(FAIL, "", null);
                    }
                }
                return responseString;
            }
        });
    }

    // update building
    public void updateBuilding(final Map<String, BuildingsParameters> buildingMap, final HttpResultListener httpResultListener) {
        TryAgainListener retryListener = new TryAgainListener() {
            @Override
            public void tryAgain() {
                updateBuilding(buildingMap, httpResultListener);
            }
        };
        String urlString = Globals.BASE_URL + API_BUILDING;

        // The whole map is serialized as one JSON object whose keys are the map's keys, logged,
        // then sent in a PUT to API_BUILDING.
        String json = new Gson().toJson(buildingMap);
        Log.json(json);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        OkHttpUtils
                .put()
                .headers(Globals.headerMap)
                .url(urlString)
                .requestBody(body)
                .build()
                .execute(new VRcamServerHandleCallback(retryListener) {
                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if(ignoreError) return;
                        ErrorResp resp = null;
                        String errMsg;
                        if (e.toString().contains("UnknownHostException")) {
                            errMsg = mContext.getString(R.string.err_network);
                        } else {
                            Gson gson = new Gson();
                            try {
                                resp = gson.fromJson(e.getMessage(), ErrorResp.class);
                                if (resp == null) throw new JsonParseException("no error body");
                                if (resp.getCode() == OkHttpHelper.ERROR_CODE_2023) {
                                    errMsg = mContext.getString(R.string.err_upload_building_limit);
                                } else if (resp.getCode() == OkHttpHelper.ERROR_CODE_2025) {
                                    errMsg = mContext.getString(R.string.err_upload_panorama_limit);
                                } else if (resp.getCode() == ERROR_CODE_1025) {
                                    errMsg = mContext.getString(R.string.error_1025);
                                } else {
                                    errMsg = resp.getMsg();
                                }
                            } catch (JsonParseException jsonError) {
                                // On this path an unparsable error message is echoed after
                                // "JsonParseException: " instead of being replaced by a fixed
                                // string.
                                errMsg = "JsonParseException: " + e.getMessage();
                            }
                        }
                        httpResultListener.onResult(FAIL, errMsg, resp);
                    }

                    @Override
                    public void onResponse(String response) {

                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        if (response.code() / 200 == 1) {
                            httpResultListener.onResult(SUCCESS, "", null);
                        }
                        return responseString;
                    }
                });
    }

    // copy panorama
    public void copyPanorama(final CopyPanoParameters copyPanoParameters, final HttpResultListener httpResultListener) {

        // Copies panoramas through the raw OkHttpClient rather than OkHttpUtils, so no
        // VRcamServerHandleCallback re-login applies and HTTP error bodies are parsed in
        // onResponse below.
        String urlString = Globals.BASE_URL + API_PANORAMA_COPY;

        String json = new Gson().toJson(copyPanoParameters);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        // Only the token type and token headers are sent, read from Globals.headerMap; both must
        // already be present, since get() returning null makes toString() throw
        // NullPointerException before the request is built.
        Request request = new Request.Builder().addHeader(HEADER_KEY_TOKEN_TYPE, Globals.headerMap.get(HEADER_KEY_TOKEN_TYPE).toString())
                .addHeader(HEADER_KEY_TOKEN, Globals.headerMap.get(HEADER_KEY_TOKEN).toString()).url(urlString).post(body).build();

        // OkHttp delivers HTTP error statuses to onResponse and calls onFailure only when no
        // response arrives, such as a connection or DNS failure.
        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        String exceptionMsg = e.toString();

                        if (e.toString().contains("UnknownHostException")) {
                            String errMsg = mContext.getString(R.string.err_network);
                            httpResultListener.onResult(FAIL, errMsg, null);
                        } else {
                            Gson gson = new Gson();
                            try {
                                // The I/O exception message is tried as ErrorResp JSON with the
                                // shared code mapping; when it doesn't parse, the exception's
                                // toString() is reported as msg.
                                ErrorResp resp = gson.fromJson(e.getMessage(), ErrorResp.class);
                                if (resp == null) throw new JsonParseException("no error body");
                                String errMsg;
                                if (resp.getCode() == OkHttpHelper.ERROR_CODE_2023) {
                                    errMsg = mContext.getString(R.string.err_upload_building_limit);
                                } else if (resp.getCode() == OkHttpHelper.ERROR_CODE_2025) {
                                    errMsg = mContext.getString(R.string.err_upload_panorama_limit);
                                } else if (resp.getCode() == ERROR_CODE_1025) {
                                    errMsg = mContext.getString(R.string.error_1025);
                                } else {
                                    errMsg = resp.getMsg();
                                }
                                httpResultListener.onResult(FAIL, errMsg, resp);
                            } catch (JsonParseException jsonError) {
                                String errMsg = mContext.getString(R.string.err_network);
                                exceptionMsg = e.toString();
                                httpResultListener.onResult(FAIL, exceptionMsg, null);
                            }
                        }
                    }

                    @Override public void onResponse(Call call, Response response) throws IOException {
                        String responseString = response.body().string();
                        String exceptionMsg;
                        // 200 through 399 reports success with the raw body as msg, for the caller
                        // to parse.
                        if (response.code() / 200 == 1) {
                            httpResultListener.onResult(SUCCESS, responseString, null);
                        } else {
                            Gson gson = new Gson();
                            try {
                                // Any other status has its body parsed as ErrorResp and mapped
                                // like the other panorama calls, with the ErrorResp passed as
                                // result; a body that isn't JSON is returned verbatim as msg.
                                ErrorResp errorResp = gson.fromJson(responseString, ErrorResp.class);
                                String errMsg;
                                if (errorResp.getCode() == OkHttpHelper.ERROR_CODE_2023) {
                                    errMsg = mContext.getString(R.string.err_upload_building_limit);
                                } else if (errorResp.getCode() == OkHttpHelper.ERROR_CODE_2025) {
                                    errMsg = mContext.getString(R.string.err_upload_panorama_limit);
                                } else if (errorResp.getCode() == ERROR_CODE_1025) {
                                    errMsg = mContext.getString(R.string.error_1025);
                                } else {
                                    errMsg = errorResp.getMsg();
                                }
                                httpResultListener.onResult(FAIL, errMsg, errorResp);
                            } catch (JsonParseException jsonError) {
                                exceptionMsg = responseString;
                                httpResultListener.onResult(FAIL, exceptionMsg, null);
                            }
                        }
                    }
                });
    }

    /**
     * Updates panoramas with caller-supplied headers rather than Globals.headerMap, so it works
     * for whichever session those headers carry.
     */
    public void updatePanorama(HashMap<String, String> headers, final Map<String, PanoramasParameters> panoramas, final HttpResultListener httpResultListener) {
        String urlString = Globals.BASE_URL + API_PANORAMA;

        // Only fields marked with Gson's @Expose annotation are written, so PanoramasParameters
        // fields without it are left out of the request body.
        String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(panoramas);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        android.util.Log.d(TAG, "urlString : " + urlString);
        android.util.Log.d(TAG, "headerMap token type : " + headers.get(HEADER_KEY_TOKEN_TYPE));
        android.util.Log.d(TAG, "panoramas : " + json);


        OkHttpUtils.put().headers(headers).url(urlString).requestBody(body).build().connTimeOut(TIMEOUT).readTimeOut(TIMEOUT).writeTimeOut(TIMEOUT)
                .execute(new com.zhy.http.okhttp.callback.Callback<String>() {
                    @Override public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        // A 200–399 status reports success with the raw response body as msg.
                        if (response.code() / 200 == 1) {
                            httpResultListener.onResult(SUCCESS, responseString, null);
                        }
                        return responseString;
                    }

                    @Override public void onError(Call call, Exception e) {
                        String exceptionMsg = e.getMessage();
                        Log.rd("updatePanorama errMsg\uff1a", exceptionMsg);
                        String errMsg;
                        if (e.toString().contains("UnknownHostException")) {
                            errMsg = mContext.getString(R.string.err_network);
                            httpResultListener.onResult(FAIL, errMsg, null);
                        } else {
                            Gson gson = new Gson();
                            try {
                                ErrorResp resp = gson.fromJson(e.getMessage(), ErrorResp.class);
                                if (resp == null) throw new JsonParseException("no error body");

                                if (resp.getCode() == OkHttpHelper.ERROR_CODE_2023) {
                                    errMsg = mContext.getString(R.string.err_upload_building_limit);
                                } else if (resp.getCode() == OkHttpHelper.ERROR_CODE_2025) {
                                    errMsg = mContext.getString(R.string.err_upload_panorama_limit);
                                } else if (resp.getCode() == ERROR_CODE_1025) {
                                    errMsg = mContext.getString(R.string.error_1025);
                                } else {
                                    errMsg = resp.getMsg();
                                }
                                httpResultListener.onResult(FAIL, errMsg, resp);
                            } catch (JsonParseException jsonError) {

                                // An error message that isn't ErrorResp JSON is reported as the
                                // literal "JsonParseException".
                                exceptionMsg = "JsonParseException";
                                httpResultListener.onResult(FAIL, exceptionMsg, null);
                            }

                        }

                    }

                    @Override public void onResponse(String response) {
                    }

                });
    }

    public void deletePanorama(final List<String> deletePanorama, final HttpResultListener httpResultListener) {
        // Re-issues the same delete with the same id list when the base callback has re-logged in
        // after error code 1003.
        TryAgainListener retryListener = new TryAgainListener() {
            @Override
            public void tryAgain() {
                deletePanorama(deletePanorama, httpResultListener);
            }
        };
        String urlString = Globals.BASE_URL + API_PANORAMA;

        // Copies the list into an array so Gson writes a JSON array, e.g. ["x","y"] becomes
        // {"panoramas":["x","y"]}.
        String[] arr = new String[deletePanorama.size()];
        for (int i = 0; i < deletePanorama.size(); i++) {
            arr[i] = deletePanorama.get(i);
        }

        HashMap<String, String[]> emptyPanoramas = new HashMap<>();
        emptyPanoramas.put("panoramas", arr);
        String json = new Gson().toJson(emptyPanoramas);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        OkHttpUtils
                .delete()
                .headers(Globals.headerMap)
                .url(urlString)
                .requestBody(body)
                .build()
                .execute(new VRcamServerHandleCallback(retryListener) {
                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if(ignoreError) return;
                        String errMsg;
                        if (e.toString().contains("UnknownHostException")) {
                            errMsg = mContext.getString(R.string.err_network);
                        } else {
                            Gson gson = new Gson();
                            try {
                                // Whether or not the message parses, msg ends up as the
                                // exception's toString() and the result is null; the parse only
                                // decides which branch produced it.
                                ErrorResp resp = gson.fromJson(e.getMessage(), ErrorResp.class);
                                if (resp == null) throw new JsonParseException("no error body");
                                resp.getCode();
                                errMsg = e.toString();
                            } catch (JsonParseException jsonError) {
                                errMsg = e.toString();
                            }
                        }
                        httpResultListener.onResult(FAIL, errMsg, null);
                    }

                    @Override
                    public void onResponse(String response) {

                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        if (response.code() / 200 == 1) {
                            httpResultListener.onResult(SUCCESS, "", null);
                        }
                        return responseString;
                    }
                });
    }

    public void getMarkersByBuildingId(final String buildingId, final HttpResultListener mHttpResultListener) {
        // Re-fetches the markers for the same building when the base callback has re-logged in
        // after error code 1003.
        TryAgainListener retryListener = new TryAgainListener() {
            @Override
            public void tryAgain() {
                getMarkersByBuildingId(buildingId, mHttpResultListener);
            }
        };
        // Requests only the markers field of the building; a 200–399 response returns the raw JSON
        // body as msg for the caller to parse.
        String urlString = Globals.BASE_URL + API_BUILDING + "/" + buildingId;

        OkHttpUtils
                .get()
                .headers(Globals.headerMap)
                .url(urlString)
                .addParams("fields", "markers")
                .build()
                .connTimeOut(TIMEOUT)
                .readTimeOut(TIMEOUT)
                .writeTimeOut(TIMEOUT)
                .execute(new VRcamServerHandleCallback(retryListener) {
                    @Override
                    public void onError(Call call, Exception e) {
                        super.onError(call, e);
                        if(ignoreError) return;
                        mHttpResultListener.onResult(FAIL, e.toString(), null);
                    }

                    @Override
                    public void onResponse(String response) {
                    }

                    @Override
                    public String parseNetworkResponse(Response response) throws IOException {
                        String responseString = response.body().string();
                        if (response.code() / 200 == 1) {
                            mHttpResultListener.onResult(SUCCESS, responseString, null);
                        }
                        return responseString;
                    }
                });
    }


    /**
     * First step of a three-step photo publish: obtain an upload URL, upload the file to it, then
     * post metadata. The return value is always "", so callers learn the outcome only through the
     * listener once the whole chain finishes.
     */
    public String requestUploadUrl(final String accessToken, final String absFilePath, final HttpResultListener httpResultListener) {
        // Authenticates with the caller's OAuth bearer token and passes Globals.GOOGLE_API_KEY as
        // the key parameter; Content-Length is set to 0 because the start-upload request carries
        // no payload.
        OkHttpUtils.post().addHeader("Authorization", "Bearer " + accessToken).addHeader("Content-Length", "0").url(Globals.STREETVIEW_URL + "/v1/photo:startUpload")
                .addParams("key", Globals.GOOGLE_API_KEY).build().execute(new StringCallback() {
            @Override public void onError(Call call, Exception e) {
                android.util.Log.d("OkHttpHelper", "error!: e: " + e.toString());
                httpResultListener.onResult(false, null, null);
            }

            @Override public void onResponse(String response) {
            }

            @Override public String parseNetworkResponse(Response response) throws IOException {
                String responseString = response.body().string();
                int statusCode = response.code();
                android.util.Log.d("OkHttpHelper", "success!: resp: " + responseString);
                if (statusCode == 200) {
                    Gson gson = new Gson();
                    // Parses the body as a flat string map and takes its uploadUrl entry, which
                    // becomes the target of the file upload started on the next line.
                    HashMap<String, String> gsonAnswer = gson.fromJson(responseString, new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    String uploadUrl = gsonAnswer.get("uploadUrl");
                    uploadPhotoToUploadUrl(accessToken, uploadUrl, absFilePath, httpResultListener);
                }

                return responseString;
            }
        });
        return "";
    }

    /**
     * Public entry that starts the upload with a fresh RetryCount at 0, so each new upload gets
     * its own retry budget.
     */
    public void uploadPhotoToUploadUrl(final String accessToken, final String uploadUrl, final String absFilePath, final HttpResultListener httpResultListener) {
        uploadPhotoToUploadUrl(accessToken, uploadUrl, absFilePath, httpResultListener, new RetryCount());
    }

    // retryCount is shared across retries so the upload gives up after 3 failed retries
    private void uploadPhotoToUploadUrl(final String accessToken, final String uploadUrl, final String absFilePath, final HttpResultListener httpResultListener, final RetryCount retryCount) {
        // Posts the raw file bytes to the upload URL. On failure it re-runs itself on the UI
        // thread with the same RetryCount, and on success it moves on to uploadMetadata.
        File fileToUpload = new File(absFilePath);
        OkHttpUtils.postFile().addHeader("Authorization", "Bearer " + accessToken).url(uploadUrl).file(fileToUpload).build().execute(new StringCallback() {
            @Override public void onError(Call call, Exception e) {
                android.util.Log.d("OkHttpHelper", "onError: " + e.toString());

                ((MainActivity) mContext).runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Counter trace: failures one, two and three bring the count to 1, 2 and 3
                        // and retry; the fourth failure brings it to 4, which is over 3, so the
                        // listener gets false after four upload attempts in total.
                        retryCount.setCount(retryCount.getCount() + 1);

                        if (retryCount.getCount() > 3) {
                            httpResultListener.onResult(false, null, null);
                        } else {
                            uploadPhotoToUploadUrl(accessToken, uploadUrl, absFilePath, httpResultListener, retryCount);
                        }
                    }
                });
            }

            @Override public void inProgress(float progress) {
                android.util.Log.d("OkHttpHelper", "progress: " + progress);
            }

            @Override public void onResponse(String response) {
                // A completed upload chains straight into the metadata post, which reports the
                // final result to the listener.
                android.util.Log.d("OkHttpHelper", "onResponse: " + response);
                // upload metadata
                uploadMetadata(accessToken, uploadUrl, absFilePath, httpResultListener);
            }
        });
    }

    /**
     * Reads heading, location and creation date from the photo file and posts them, together with
     * the upload URL, to the photo endpoint so the uploaded bytes become a published photo.
     */
    public void uploadMetadata(String accessToken, String uploadUrl, String absFilePath, final HttpResultListener httpResultListener) {
        String url = Globals.STREETVIEW_URL + "/v1/photo?key=" + Globals.GOOGLE_API_KEY;
        File originFile = new File(absFilePath);
        try {
            float heading = FileUtils.getHeadingFromFile(originFile);
            Location loc = FileUtils.getLocationFromFile(originFile);

            // Either coordinate equal to exactly 0 counts as missing, e.g. latitude 25.03 with
            // longitude 0 triggers the XMP read; if the XMP read also gives no location the chain
            // ends with false and nothing is posted.
            if (loc.getLatitude() == 0 || loc.getLongitude() == 0) {
                loc = FileUtils.readXmpLocation(originFile);
                if (loc == null) {
                    httpResultListener.onResult(false, null, null);
                    return;
                }
            }
            long createDate = FileUtils.getCreateDateFromFile(originFile);
            android.util.Log.d("OkHttpHelper", "heading: " + heading + ", location: lat:" + loc.getLatitude() + ", long: " + loc.getLongitude() + ", data: " + createDate);

            StreetViewMeta meta = new StreetViewMeta(uploadUrl, heading, loc, createDate);
            String jsonString = new GsonBuilder().disableHtmlEscaping().create().toJson(meta);
            OkHttpUtils.postString().addHeader("Authorization", "Bearer " + accessToken).addHeader("Content-Type", "application/json").url(url).content(jsonString)
                    .mediaType(MediaType.parse("application/json; charset=utf-8")).build().execute(new StringCallback() {
                @Override public void onError(Call call, Exception e) {
                    android.util.Log.d("OkHttpHelper", "error!: e: " + e.toString());
                    httpResultListener.onResult(false, null, null);
                }

                @Override public void onResponse(String response) {
                }

                @Override public String parseNetworkResponse(Response response) throws IOException {
                    String responseString = response.body().string();
                    int statusCode = response.code();
                    android.util.Log.d("OkHttpHelper", "uploadMetadata success!: resp: " + responseString);
                    // Only status 200 reports true; msg and result are both null because the
                    // caller only needs the success flag.
                    if (statusCode == 200) {
                        new TypeToken<HashMap<String, HashMap>>() {
                        }.getType();
                        httpResultListener.onResult(true, null, null);
                    }

                    return responseString;
                }
            });
        } catch (IOException e) {
            // Failures reading the file's metadata or parsing its date close the loading dialog
            // before reporting false, since no request callback will run to do it.
            android.util.Log.e(TAG, "read exif info error: " + e);
            Utils.closeLoadingDialog();
            httpResultListener.onResult(false, null, null);
        } catch (ParseException e) {
            android.util.Log.e(TAG, "read date info error: " + e);
            Utils.closeLoadingDialog();
            httpResultListener.onResult(false, null, null);
        }
    }

    /**
     * Fetches panorama details for the item from Globals.PANONO_URL using an API token stored in
     * the app database, and records the URL of its 8192-pixel-wide equirectangular image on the
     * item.
     */
    public void getPanonoPhotoDetail(final PanonoPhotoItem panoItem, final HttpResultListener httpResultListener) {
        String apiToken = ((BaseApplication) BaseApplication.getAppContext()).getDataFromDb("panonoApiToken");
        String fetchPanonoUrl = Globals.PANONO_URL;
        String path = "/panorama/" + panoItem.getId();
        OkHttpUtils.get().url(fetchPanonoUrl + path).addHeader("Authorization", "token " + apiToken).build().execute(new StringCallback() {
            @Override public void onError(Call call, Exception e) {
                httpResultListener.onResult(false, null, null);
            }

            @Override public void onResponse(String response) {
            }

            @Override public String parseNetworkResponse(Response response) throws IOException {
                String responseString = response.body().string();
                int statusCode = response.code();
                if (statusCode == 200) {
                    Gson gson = new Gson();
                    try {
                        DetailResp detailItem = gson.fromJson(responseString, DetailResp.class);
                        List<EquirectangularResp> equirectangularRespsList = detailItem.getData().getImages().getEquirectangulars();
                        for (EquirectangularResp equirectangularResp : equirectangularRespsList) {
                            // Only an image exactly 8192 pixels wide is accepted. The first match
                            // is stored on the caller's panoItem, and the early return keeps the
                            // failure report below from also running; if none matches the loop
                            // ends and false is reported.
                            if (equirectangularResp.getWidth() == 8192) {
                                String equirectangularUrl = equirectangularResp.getUrl();
                                panoItem.setEquirectangularUrl(equirectangularUrl);
                                httpResultListener.onResult(true, null, null);
                                return responseString;
                            }
                        }
                    } catch (JsonParseException jsonError) {
                        android.util.Log.d("OkHttpHelper", jsonError.toString());
                    }
                } else {
                    android.util.Log.d("OkHttpHelper", "fetch panorama error");
                }
                // Reached on a non-200 status, a JSON parse failure, or a list with no 8192-wide
                // image, so each of those reports false exactly once.
                httpResultListener.onResult(false, null, null);
                return responseString;
            }
        });
    }

    public void getGcsToken(HashMap<String, String> headerMap, String fileName, final HttpResultListener httpResultListener) {
        // fileName is concatenated into the query string as given, with no URL encoding, and the
        // content type is fixed to application/octet-stream.
        OkHttpUtils.get().url(Globals.BASE_URL + API_GCS_TOKEN + "?fileName=" + fileName + "&contentType=application/octet-stream")
                .headers(headerMap).build().execute(new StringCallback() {
            @Override public void onError(Call call, Exception e) {
                httpResultListener.onResult(FAIL, e.toString(), null);
            }

            @Override public void onResponse(String response) {
            }

            @Override public String parseNetworkResponse(Response response) throws IOException {
                String responseString = response.body().string();
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    try {
                        JsonObject jsonObject = gson.fromJson(responseString, JsonObject.class);
                        // The signUrl field of the JSON response is returned as msg; unparsable
                        // JSON is only logged and the listener isn't called.
                        String token = jsonObject.get("signUrl").getAsString();
                        httpResultListener.onResult(SUCCESS, token, null);
                    } catch (JsonParseException jsonError) {
                        android.util.Log.d("OkHttpHelper", jsonError.toString());
                    }
                }
                return responseString;
            }
        });
    }

    /**
     * Mutable counter object passed through the recursive upload retries so every attempt
     * increments the same value; a plain int parameter would reset to the caller's copy at each
     * call.
     */
    class RetryCount {
        int count;

        public RetryCount() {
            this.count = 0;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

    }

    public interface TryAgainListener {
        /**
         * Re-runs a request with its original arguments after VRcamServerHandleCallback has
         * re-logged in; each retry-capable method passes in a listener that calls itself again.
         */
        void tryAgain();
    }

    /**
     * callback by string
     */
    public abstract class VRcamServerHandleCallback extends com.zhy.http.okhttp.callback.Callback<String> {
        /**
         * Base for callbacks that need automatic recovery from server error code 1003; subclasses
         * call super.onError first and return when ignoreError is set, so only the base class
         * reacts in that case. tryAgainListener may be null, in which case a successful re-login
         * doesn't repeat the request.
         */
        TryAgainListener tryAgainListener;
        /**
         * Starts false and is set only when code 1003 is seen; each request builds a new callback,
         * so the flag never carries over between requests.
         */
        boolean ignoreError = false;

        public VRcamServerHandleCallback(TryAgainListener tryAgainListener) {
            this.tryAgainListener = tryAgainListener;
        }

        @Override
        public void onError(Call call, Exception e) {
            // Every error is logged here before the code check, so subclasses don't need their own
            // logging for this.
            Log.e(e, e.getMessage());

            // error code 1003: log in again with the stored account and retry the request,
            // or log out if no account is stored or it is refused
            String eMsg = e.getMessage();

            Gson gson = new Gson();
            try {
                // The exception message is treated as the server's JSON error body; null or empty
                // input gives a null ErrorResp, mapped to code 0 so it is never mistaken for 1003.
                ErrorResp resp = gson.fromJson(eMsg, ErrorResp.class);
                int code = resp == null ? 0 : resp.getCode();
                if (code == ERROR_CODE_1003) {
                    ignoreError = true;
                    // Credentials come from the app database entries "account" and "password"; if
                    // either is null or empty there is nothing to log in with, so the user is told
                    // to log in again and, in MainActivity, logged out.
                    final String account = appContext.getDataFromDb("account");
                    final String password = appContext.getDataFromDb("password");
                    if (account == null || account.equals("") || password == null || password.equals("")) {
                        Toast.makeText(mContext, mContext.getString(R.string.err_need_re_login), Toast.LENGTH_LONG).show();
                        Utils.closeLoadingDialog();
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).logoutAction();
                        }
                    } else {
                        // doLogin rewrites the token headers in Globals.headerMap on success, and
                        // tryAgain re-runs the original method, which reads that map again, so the
                        // retried request carries the new token.
                        doLogin(account, password, new HttpResultListener() {
                            @Override public void onResult(boolean isOk, String responseString, Object result) {
                                if (isOk) {
                                    if (tryAgainListener != null) {
                                        tryAgainListener.tryAgain();
                                    }
                                } else if (mContext.getString(R.string.err_network).equals(responseString)) {
                                    Toast.makeText(mContext, responseString, Toast.LENGTH_LONG).show();
                                    Utils.closeLoadingDialog();
                                } else {
                                    Toast.makeText(mContext, mContext.getString(R.string.err_need_re_login), Toast.LENGTH_LONG).show();
                                    Utils.closeLoadingDialog();
                                    if (mContext instanceof MainActivity) {
                                        ((MainActivity) mContext).logoutAction();
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (JsonParseException jsonError) {
            }
        }
    }
}
