/*
 * Holds a capture time in seconds as a plain mutable long value.
 */
package com.mineTro.vrcameraphone.model.streetView;

public class CaptureTImeData {
    long seconds;

    public long getSeconds() {
        return seconds;
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }
}
