/*
 * Sends commands from the native side to Unity through UnityPlayer.UnitySendMessage. Every call
 * targets the "ImagePickerScene" object and passes a method name and one string argument: JSON
 * payloads, a fragment name, or an orientation word. The class holds no state, and only the
 * combined photo-pick method fixes an order between messages.
 */
package com.mineTro.vrcameraphone.helpers;

import com.unity3d.player.UnityPlayer;

public class UnityCommandHelper {
    public static void sendEventOnPhotoPickAndSetBackFragment(String json,String frag){
        // The back fragment is sent before the pick event, so Unity has stored it by the time
        // OnPhotoPick is queued.
        UnityCommandHelper.setBackFragment(frag);
        UnityCommandHelper.sendEventOnPhotoPick(json);
    }

    public static void sendScanClick(String json) {
        UnityPlayer.UnitySendMessage("ImagePickerScene", "OnScanClick", json);
    }

    public static void setBackFragment(String frag) {
        UnityPlayer.UnitySendMessage("ImagePickerScene", "SavePreFrag", frag);
    }

    public static void sendEventOnPhotoPick(String json) {
        UnityPlayer.UnitySendMessage("ImagePickerScene", "OnPhotoPick", json);
    }

    public static void sendEventOnRefreshProfile(String json) {
        UnityPlayer.UnitySendMessage("ImagePickerScene", "OnRefreshProfile", json);
    }

    public static void setOrientationPortrait() {
        // The scene's SetScreenOrientation method receives "portrait", "auto" or "landScape" as a
        // plain string, with that exact casing.
        UnityPlayer.UnitySendMessage("ImagePickerScene", "SetScreenOrientation", "portrait");
    }

    public static void setOrientationAuto() {
        UnityPlayer.UnitySendMessage("ImagePickerScene", "SetScreenOrientation", "auto");
    }

    public static void setOrientationLandScape() {
        UnityPlayer.UnitySendMessage("ImagePickerScene", "SetScreenOrientation", "landScape");
    }

    public static void sendEventOnBackToNative() {
        UnityPlayer.UnitySendMessage("ImagePickerScene", "OnBackToNative", "send to unity action back()");
    }
}
