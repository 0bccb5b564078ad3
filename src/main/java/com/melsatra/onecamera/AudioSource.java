/*
 * Three audio source choices: from the camera, none, or from the mobile.
 */
package com.melsatra.onecamera;

public enum AudioSource {
    AUDIO_CAMERA,
    AUDIO_NONE,
    AUDIO_MOBILE
}
