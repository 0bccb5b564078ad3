/*
 * Immutable notification of one int authentication state, fixed by the constructor and read
 * through getState.
 */
package com.melsatra.onecamera.cameranotification;

public class NotifyAuthenticateState {
    private final int state;

    public NotifyAuthenticateState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
