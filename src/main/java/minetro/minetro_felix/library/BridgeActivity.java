/*
 * A static bridge through which calls from another runtime open activities, swap fragments and
 * pass data back to the host app. The activity classes come from the set*Activity methods, and the
 * fragment map, container id and first fragment key come from setSwitchFragment. The launch and
 * show methods read these statics, so those setters must run first. Each show path hides the
 * fragment tagged UnityFragment, then adds or shows a fragment from the map in targetContainer.
 * The photo path, points data and ready flag are plain static holders that one call sets and
 * others read or clear.
 */
package minetro.minetro_felix.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import minetro.minetro_felix.library.interfaces.ALListenerCallback;
import minetro.minetro_felix.library.interfaces.ApiCallback;
import minetro.minetro_felix.library.interfaces.UiCallback;
import minetro.minetro_felix.library.interfaces.UnityEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so all state is shared across the whole process by each activity that
 * calls in, rather than belonging to an instance of this activity.
 */
public class BridgeActivity extends AppCompatActivity {
    /**
     * Receives action names such as popOutDownloadPage and showStatusBar from launchReactFragment;
     * every use is null-checked, so leaving it unset only skips those notifications.
     */
    public static ApiCallback mCallBack = null;
    /**
     * Called with false after each fragment that showReactFragment or showDownlaodFragment
     * displays; it is null-checked there too.
     */
    public static UiCallback uiCallBack = null;
    public static ALListenerCallback mALListenerCallback = null;

    /**
     * Holds the fragments keyed by the firstLaunchFrag name and by the fixed key
     * DownloadGridFragment; setSwitchFragment replaces this reference with the caller's own map
     * object.
     */
    private static Map<String, Fragment> fragmentMap = new HashMap<String, Fragment>();
    /**
     * The view id that map fragments are added into; it is 0 until setSwitchFragment runs.
     */
    private static int targetContainer;

    /**
     * Records that the download fragment was opened from an add or replace click, so the next
     * ExitARScene pops it instead of showing the main fragment.
     */
    private  static boolean RNDownloadPageOpen = false;

    /**
     * Set by sucSaveWebPhoto and kept until clearWebPhotoFromUnity, since reading it does not
     * reset it.
     */
    private static String webPhotoPath = null;
    private static String pointsData = null;
    private static String firstLaunchFrag = null;
    /**
     * Only ever set to true by the launch methods shown here; setUnityReady is the only way back
     * to false.
     */
    private static boolean unityReady = false;

    /**
     * The launch methods start these activity classes; each one stays null until its setter runs.
     */
    private static Class ReactNativeActivity = null;
    private static Class MapActivity = null;
    private static Class LoginActivity = null;
    private static Class SubscribeActivity = null;
    private static Class UserInfoActivity = null;

    /**
     * Only one listener is held, and each call to setUnityEventListener replaces the one before.
     */
    private static UnityEventListener unityEventListener;

    /**
     * Parses extras such as cnFlag=1&username=a&passwd=b&language=en and passes the four known
     * keys to MapActivity as string extras; any other key is ignored.
     */
    public static void launchMapActivity(Activity currentActivity, String extras){
        // The extras carry credentials, so they are not logged
        Log.d("Unity", "launchMapActivity:This is come from Unity");
        Intent data = new Intent(currentActivity, MapActivity);
        String[] assign = extras.split("&");
        String cnFlag = null;
        String username = null;
        String passwd = null;
        String language = null;
        for(int i = 0; i <assign.length ;i++){
            // Each pair needs text after '=', because message[1] is read without a check; if a key
            // repeats, the later pair overwrites the earlier value.
            String[] message = assign[i].split("=");
            if(message[0].equals("cnFlag")) {
                cnFlag = message[1];
            }else if(message[0].equals("username")) {
                username = message[1];
            }else if(message[0].equals("passwd")) {
                passwd = message[1];
            }else if(message[0].equals("language")) {
                language = message[1];
            }
        }
        Bundle bundle = new Bundle();
        // cnFlag gates the whole bundle: without it nothing is sent, even a parsed username. With
        // it, any key that was absent is put as a null string.
        if(cnFlag != null){
            bundle.putString("cnFlag", cnFlag);
            bundle.putString("username", username);
            bundle.putString("passwd", passwd);
            bundle.putString("language", language);
            Log.d("Unity map", "put cnFlag: "+cnFlag);
            data.putExtras(bundle);
        }else {
            Log.d("Unity map", "unknown body data: ");
        }
        // Every launch method uses request code 1, so their results cannot be told apart by
        // request code alone.
        currentActivity.startActivityForResult(data, 1);
    }

    /**
     * Expects a single deviceId=<id> pair: deviceId=abc splits into deviceId and abc, and abc
     * becomes the extra, while a value that itself contains '=' is cut at that '='.
     */
    public static void launchLoginActivity(Activity currentActivity, String extras){
        Log.d("Unity", "launchLoginActivity:This is come from Unity:"+extras);
        Intent data = new Intent(currentActivity, LoginActivity);
        String[] message = extras.split("=");
        if(message[0].equals("deviceId")) {
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", message[1]);
            Log.d("Unity login", "put deviceId: "+message[1]);
            data.putExtras(bundle);
        }else {
            Log.d("Unity login", "unknown body data: " + message[0]);
        }
        currentActivity.startActivityForResult(data, 1);
    }

    public static void launchSubscribeActivity(Activity currentActivity, String extras){
        Log.d("BridgeAct", "launchSubscribeActivity:This is come from Unity:"+extras);
        // The extras are only logged; the subscribe and user-info screens get no bundle.
        Intent data = new Intent(currentActivity, SubscribeActivity);
        currentActivity.startActivityForResult(data, 1);
    }

    public static void launchUserInfoActivity(Activity currentActivity, String extras){
        Log.d("BridgeAct", "launchUserInfoActivity:This is come from Unity:"+extras);
        Intent data = new Intent(currentActivity, UserInfoActivity);
        currentActivity.startActivityForResult(data, 1);
    }

    public static void setMapActivity(Class mapActivity) {
        Log.d("BridgeAct", "Set up Unity Activity Class");
        MapActivity = mapActivity;
    }

    public static void setLoginActivity(Class loginActivity) {
        Log.d("BridgeAct", "Set up Unity Activity Class");
        LoginActivity = loginActivity;
    }

    public static void setSubscribeActivity(Class subscribeActivity) {
        Log.d("BridgeAct", "Set up Unity Activity Class");
        SubscribeActivity = subscribeActivity;
    }

    public static void setUserInfoActivity(Class userInfoActivity) {
        Log.d("BridgeAct", "Set up Unity Activity Class");
        UserInfoActivity = userInfoActivity;
    }

    /**
     * Must run before launchMainFragment and the show methods, which look up targetFrag in the map
     * and call isAdded on the result, so a missing key throws a NullPointerException.
     */
    public static void setSwitchFragment(Map<String, Fragment> fragments, int containerID, String targetFrag){
        fragmentMap = fragments;
        targetContainer = containerID;
        firstLaunchFrag = targetFrag;
        Log.d("BridgeAct", "Set up Unity switch target Activity Class");
    }

    // Hides the action bar when the value is "true", otherwise shows it
    public static void hideActionBar(AppCompatActivity activity, String hide){
        // Only the exact string "true" hides the bar, so "TRUE" shows it; the activity must have a
        // support action bar.
        if(hide.equals("true")) {
            activity.getSupportActionBar().hide();
        }else{
            activity.getSupportActionBar().show();
        }
    }

    // Forwards a switch event between React and Unity to the Unity event listener
    public static void hideUnityFragment(AppCompatActivity currentActivity, String target, String isAR) {
        // target is the screen to switch to: a fragment's simple class name, or "ShootActivity" to
        // start shooting (see MainActivity's "switch" handling). It goes into the JSON unquoted, so
        // "ProfileFragment" gives {"action":"switch","params":ProfileFragment}, which Gson's lenient
        // parsing reads as the string "ProfileFragment".
        String unityEvent = "{\"action\":\"switch\",\"params\":" + target + "}";
        // The event is dropped when no listener is registered.
        sendEventToListener(unityEvent);
    }

    /**
     * Runs the same transaction as showReactFragment but first marks the bridge ready, and does
     * not call uiCallBack.
     */
    public static void launchMainFragment(AppCompatActivity currentActivity, String extras) {
        Log.d("BridgeAct", "launchMainFragment:This is come from Unity:" + extras);
        setUnityReady(true);
        FragmentManager fragmentManager = currentActivity.getSupportFragmentManager();
        Fragment unityFragment = fragmentManager.findFragmentByTag("UnityFragment");
        Fragment targetFragment = fragmentMap.get(firstLaunchFrag);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Custom animations apply only to the operations added after them, which is why this call
        // comes before hide and add.
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        if (!targetFragment.isAdded()) { // 先判断是否被add过
            // The simple class name is used as the tag so findFragmentByTag can find the fragment
            // later; adding a fragment that is already added throws, which is why the else branch
            // shows it instead.
            fragmentTransaction.hide(unityFragment).add(targetContainer, targetFragment,targetFragment.getClass().getSimpleName()).commit();
        } else {
            fragmentTransaction.hide(unityFragment).show(targetFragment).commit();
        }
    }

    public static void sucSaveWebPhoto(String path){
        Log.d("BridgeAct", "sucSaveWebPhoto:This is come from Unity:"+path);
        // A later call overwrites an earlier path that was never cleared.
        webPhotoPath = path;
    }

    public static String getWebPhotoFromUnity(){
        Log.d("BridgeAct", "getWebPhotoFromUnity: "+webPhotoPath);
        return webPhotoPath;
    }

    public static void clearWebPhotoFromUnity(){
        Log.d("BridgeAct", "clearWebPhotoFromUnity:"+webPhotoPath);
        webPhotoPath = null;
    }

    public static void saveEditPoint(String extras){
        Log.d("BridgeAct", "saveEditPoint:"+extras);
        // Overwrites any earlier points string; getEditPoint returns it without clearing it.
        pointsData = extras;
    }

    public static String getEditPoint(){
        return pointsData;
    }

    public static void clearEditPoint(){
        Log.d("BridgeAct", "clearEditPoint");
        pointsData = null;
    }

    public static boolean isUnityReady(){
        return unityReady;
    }

    public static void setUnityReady(boolean ready){
        unityReady = ready;
    }

    public static void setUnityEventListener(UnityEventListener listener) {
        unityEventListener = listener;
    }

    /**
     * Passes the JSON string unchanged.
     */
    public static void sendEventToListener(String json) {
        if (unityEventListener != null) {
            unityEventListener.onEvent(json);
        }
    }

    public static void setRNCallback(ApiCallback callback){
        mCallBack = callback;
    }

    public static void setUiCallback(UiCallback callback){
        uiCallBack = callback;
    }

    //  This is to control if the Unity scene should be displayed according to the event from RN
    public static void launchReactFragment(AppCompatActivity currentActivity, String extras){
        Log.d("BridgeAct", "launchReactFragment:This is come from Unity:"+extras);
        setUnityReady(true);
        //当前Unity退出，如果是添加跟进刷新按钮的操作，则正常打开
        if(extras.contains("ClickOnARPage_OpenAddMoreMenu") || extras.contains("ClickOnARPage_OpenReplaceMenu")){

            if(!RNDownloadPageOpen) {
                showDownlaodFragment(currentActivity);
                RNDownloadPageOpen = true;
            }
            else {
                showReactFragment(currentActivity);
            }
        }
        //当Unity按钮点击退出返回，显示的是Download fragment并且要求弹出
        else if(extras.contains("ClickOnARPage_ExitARScene")){

            if(RNDownloadPageOpen){
                if(mCallBack != null) mCallBack.RNActionCallback("popOutDownloadPage", "pop out download page");
                RNDownloadPageOpen = false;
            }
            else {
                if(mCallBack != null) mCallBack.RNActionCallback("showStatusBar", "show up the status bar");
                showReactFragment(currentActivity);
            }
        }
        else {
            if(mCallBack != null) mCallBack.RNActionCallback("showStatusBar", "show up the status bar");
            showReactFragment(currentActivity);
        }
    }
    /**
     * The target is the firstLaunchFrag entry, which is added once and then only shown.
     */
    public static void showReactFragment(AppCompatActivity currentActivity)
    {
        FragmentManager fragmentManager = currentActivity.getSupportFragmentManager();
        Fragment unityFragment = fragmentManager.findFragmentByTag("UnityFragment");
        Fragment targetFragment = fragmentMap.get(firstLaunchFrag);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        if (!targetFragment.isAdded()) { // 先判断是否被add过
            fragmentTransaction.hide(unityFragment).add(targetContainer, targetFragment,targetFragment.getClass().getSimpleName()).commit();
        } else {
            fragmentTransaction.hide(unityFragment).show(targetFragment).commit();
        }

        //每次显示REACT fragment的时候 都要隐藏状态栏
        if(uiCallBack != null) uiCallBack.StatusBarCallBack(false);
    }

    /**
     * Requires a DownloadGridFragment entry in the map. It shares targetContainer with the main
     * fragment, and only UnityFragment is hidden here, not the main fragment.
     */
    public static void showDownlaodFragment(AppCompatActivity currentActivity)
    {
        FragmentManager fragmentManager = currentActivity.getSupportFragmentManager();
        Fragment unityFragment = fragmentManager.findFragmentByTag("UnityFragment");
        Fragment downloadFragment = fragmentMap.get("DownloadGridFragment");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        if (!downloadFragment.isAdded()) { // 先判断是否被add过
            fragmentTransaction.hide(unityFragment).add(targetContainer, downloadFragment,downloadFragment.getClass().getSimpleName()).commit();
        } else {
            fragmentTransaction.hide(unityFragment).show(downloadFragment).commit();
        }

        // Both show paths end with this status-bar call, so a fragment shown through either of
        // them leaves the same status-bar state.
        if(uiCallBack != null) uiCallBack.StatusBarCallBack(false);
    }

}
