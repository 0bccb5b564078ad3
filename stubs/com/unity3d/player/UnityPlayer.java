/*
 * Stand-in for the Unity player (com.unity3d.player, from a Unity export), which cannot be had here.
 * The engine and its scenes are not rebuilt: the player is a plain view with a label. It plays the
 * scene's part at start: the first time it is resumed it marks Unity ready and calls
 * BridgeActivity.launchMainFragment, as the scene does once it has loaded, so that the native screens
 * come up. Messages sent to the scene (UnitySendMessage) are kept in order, where a caller can read
 * them (sentMessages).
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import minetro.minetro_felix.library.BridgeActivity;

public class UnityPlayer extends FrameLayout {
    private static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());
    private final ContextWrapper activity;
    private final Bundle settings = new Bundle();
    private boolean sceneStarted;

    public UnityPlayer(ContextWrapper contextWrapper) {
        super(contextWrapper);
        this.activity = contextWrapper;
        setBackgroundColor(Color.rgb(0x22, 0x22, 0x2A));
        TextView label = new TextView(contextWrapper);
        label.setText("Unity");
        label.setTextColor(Color.WHITE);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Unity calls the named method of the named GameObject with the message. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
    }

    /** The messages sent so far, each {gameObject, method, message}, oldest first. */
    public static List<String[]> sentMessages() {
        return messages;
    }

    public Bundle getSettings() {
        return settings;
    }

    public void init(int glesMode, boolean trueColor8888) {
    }

    public View getView() {
        return this;
    }

    public void pause() {
    }

    public void resume() {
        if (!sceneStarted && activity instanceof AppCompatActivity) {
            sceneStarted = true;
            new Handler(Looper.getMainLooper()).post(
                    () -> BridgeActivity.launchMainFragment((AppCompatActivity) activity, ""));
        }
    }

    public void quit() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }
}
