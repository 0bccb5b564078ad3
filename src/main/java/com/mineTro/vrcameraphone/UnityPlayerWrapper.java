/*
 * Subclasses UnityPlayer, passing the ContextWrapper straight to its constructor, with nothing
 * added.
 */
package com.mineTro.vrcameraphone;

import android.content.ContextWrapper;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerWrapper extends UnityPlayer {
    public UnityPlayerWrapper(ContextWrapper contextWrapper) {
        super(contextWrapper);
    }
}
