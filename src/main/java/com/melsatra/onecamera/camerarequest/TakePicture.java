/*
 * Photo request: mode, metadata bytes and one exposure bias per bracketed shot.
 */
package com.melsatra.onecamera.camerarequest;

public class TakePicture {
    public int mode;
    public byte[] extra_metadata;
    public int[] aeb_ev_bias;
}
