/*
 * Request to write raw bytes as one extra_type extra of the file at uri.
 */
package com.melsatra.onecamera.camerarequest;

public class SetFileExtra {
    public byte[] data;
    public int extra_type;
    public String uri;
}
