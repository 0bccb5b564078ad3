package com.melsatra.camera.strategy;

import android.content.Context;

/**
 * A way of reaching the camera (Wi-Fi, USB or Bluetooth).
 */
public abstract class InstaCameraStrategy {
    public Context mContext;
}
