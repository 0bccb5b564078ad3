/*
 * Sends analytics events to Firebase Analytics through one shared instance. Callers get the
 * instance with getInstance, passing the Application on first use, then call sendEvent with a
 * category, an event, a label type, a label and an optional user id. The string constants supply
 * the category, event and label-type arguments. Category and event are joined with an underscore
 * to form the logged event name. Each send may also set the userId user property, taken either
 * from the argument or from the current profile in UserData.
 */
package com.mineTro.vrcameraphone.helpers;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mineTro.vrcameraphone.utils.Log;

public class FirebaseEventHelper {

    /**
     * Category constants become the prefix of the logged event name. For example, CATEGORY_LOGIN
     * with EVENT_LOGIN_FB_SUC is logged as Login_LoginFBSuccessful.
     */
    public static final String CATEGORY_SIGNUP = "SignUp";
    public static final String EVENT_SIGNUP_FB_SUC = "SignUpFBSuccessful";
    public static final String EVENT_SIGNUP_GOOGLE_SUC = "SignUpGoogleSuccessful";
    public static final String EVENT_SIGNUP_EMAIL = "SignUpEmail";

    public static final String CATEGORY_LOGIN = "Login";
    public static final String EVENT_LOGIN_FB_SUC = "LoginFBSuccessful";
    public static final String EVENT_LOGIN_GOOGLE_SUC = "LoginGoogleSuccessful";
    public static final String EVENT_LOGIN_SUC = "LoginSuccessful";
    public static final String EVENT_LOGIN_SESSION = "LoginSessionToken";

    public static final String CATEGORY_PROFILES = "Profiles";
    public static final String CATEGORY_CREATE_GROUP = "CreateGroup";
    public static final String CATEGORY_DELETE_GROUP = "DeleteGroup";
    public static final String CATEGORY_EDIT_GROUP = "EditGroup";
    public static final String EVENT_CLICK_ALBUM = "ClickAlbum";

    public static final String CATEGORY_CREATE_LIVETOURE = "CreateLivetour";
    public static final String CATEGORY_DELETE_LIVETOURE = "DeleteLivetour";
    public static final String CATEGORY_UPLOAD = "Upload";
    public static final String CATEGORY_EDIT_BUILDING = "EditBuilding";
    public static final String CATEGORY_CAPTURE = "Capture";
    public static final String EVENT_STREETVIEW = "StreetView";
    public static final String EVENT_START_UNTIL_DONE = "StartUntilDone";
    public static final String EVENT_QRCODE = "QRcode";
    public static final String EVENT_LINK = "Link";
    public static final String EVENT_FACEBOOK = "Facebook";
    public static final String CATEGORY_SHARE = "Share";
    public static final String EVENT_CLICK_FROM_DETAIL = "ClickFromDetail";
    public static final String EVENT_CLICK_FROM_LIST = "ClickFromList";
    public static final String CATEGORY_ALBUM = "Album";
    public static final String CATEGORY_PANORAMA = "Panorama";

    public static final String EVENT_SUCCESSFUL = "Successful";
    public static final String EVENT_CLICK_IMPORT = "ClickImport";
    public static final String EVENT_CLICK_REPLACE = "ClickReplace";
    public static final String EVENT_CLICK_SCAN = "ClickScan";
    public static final String CATEGORY_FLOOR_PLAN = "FloorPlan";
    public static final String EVENT_CLICK_PLAN = "ClickPlan";
    public static final String EVENT_FILTER = "Filter";
    public static final String EVENT_CLICK_ON_DETAIL = "ClickOnDetail";
    public static final String EVENT_CLICK_ON_LIST = "ClickOnList";
    public static final String EVENT_FLOW_START = "FlowStart";

    /**
     * Label types are passed as sendEvent's labelType and end up in the ITEM_ID parameter, not in
     * the event name.
     */
    public static final String LABEL_TYPE_BUILDING_ID = "BuildingId";
    public static final String LABEL_TYPE_SELECTED = "Selected";
    public static final String LABEL_TYPE_GROUP_ID = "GroupId";
    /**
     * Also used as the name of the user property that sendEvent sets.
     */
    public static final String LABEL_TYPE_USERID = "userId";
    public static final String LABEL_TYPE_PANO_COUNT_AND_LOADING_TIME = "panoCount_loadingTime";
    public static final String LABEL_TYPE_SECONDS = "Seconds";

    public static final String EVENT_VIEW_ROTATOR_TUTORIAL_TIME = "ViewRotatorTutorialTime";
    public static final String EVENT_OPEN_ROTATOR_TUTORIAL = "OpenRotatorTutorial";

    public static final String EVENT_ROTATOR_CAPTURE_START = "RotatorCaptureStart";
    public static final String EVENT_ROTATOR_CAPTURE_DONE = "RotatorCaptureDone";
    public static final String EVENT_ROTATOR_CAPTURE_DONE_HDR_ON = "RotatorCaptureDoneHdrOn";
    public static final String EVENT_ROTATOR_CAPTURE_DONE_HDR_OFF = "RotatorCaptureDoneHdrOff";

    public static final String EVENT_ROTATOR_CAPTURE_CANCEL = "RotatorCaptureCancel";

    public static final String EVENT_INSTA_CAPTURE_DONE = "InstaCaptureDone";
    public static final String EVENT_THETA_CAPTURE_DONE = "ThetaCaptureDone";
    public static final String EVENT_LENS_CAPTURE_DONE = "LensCaptureDone";

    public static final String EVENT_CLICK_PREVIEW_PHOTO = "ClickPreviewPhoto";
    public static final String EVENT_CLICK_SELECT_PHOTO = "ClickSelectPhoto";

    public static final String EVENT_LONG_PRESS_DELETE = "LongPressDelete";
    public static final String EVENT_LONG_PRESS_COPY = "LongPressCopy";

    public static final String EVENT_FILTER_SAVED = "FilterSaved";
    public static final String EVENT_FILTER_CLOUD = "Refilter";
    public static final String EVENT_FILTER_CLOUD_SAVED = "RefilterSaved";
    public static final String EVENT_JOB_START = "JobStart";
    public static final String EVENT_JOB_CANCEL = "JobCancel";
    public static final String EVENT_JOB_DONE = "JobDone";
    public static final String EVENT_TUTORIAL = "Tutorial";
    public static final String EVENT_LONG_PRESS = "LongPress";

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed instance to
     * other threads.
     */
    private static volatile FirebaseEventHelper INSTANCE;
    /**
     * Obtained once in the constructor and reused by every sendEvent call.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Private so that getInstance is the only way to create an instance.
     */
    private FirebaseEventHelper(Application application) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);
    }

    /**
     * Only the call that creates the instance uses the application argument. Later calls return
     * the existing instance and ignore whatever Application they pass.
     */
    public static FirebaseEventHelper getInstance(Application application) {
        // This check runs without the lock, so once the instance exists, later calls skip
        // synchronization. The second check inside the lock stops two threads that both saw null
        // from each creating an instance.
        if (INSTANCE == null) {
            synchronized (FirebaseEventHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FirebaseEventHelper(application);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * userId may be null or empty, in which case the profile's object id is used if there is one.
     */
    public void sendEvent(String category, String event, String labelType, String label, String userId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, labelType);
        // The label fills both ITEM_NAME and CONTENT_TYPE, so those two parameters always carry
        // the same value.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, label);

        // A non-empty argument takes precedence over the stored profile. If neither is available,
        // this call leaves the user property untouched.
        if(userId != null && !"".equals(userId)) {
            mFirebaseAnalytics.setUserProperty(LABEL_TYPE_USERID, userId);
        } else if (UserData.profile != null && UserData.profile.getObjectId() != null){
            mFirebaseAnalytics.setUserProperty(LABEL_TYPE_USERID, UserData.profile.getObjectId());
        }

        // The event name is category and event joined by an underscore. For example,
        // CATEGORY_SHARE with EVENT_QRCODE gives Share_QRcode.
        mFirebaseAnalytics.logEvent(category + "_" + event, bundle);
        // Logs the category, event, label type and label locally. The user id is not included in
        // this log line.
        Log.d("GA: c = %s, e = %s, lt = %s, l = %s", category, event, labelType, label);
    }

}
