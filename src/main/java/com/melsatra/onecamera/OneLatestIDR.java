/*
 * Pairs a frame held in a ByteBuf with one OneGyroField sample; both fields start null.
 */
package com.melsatra.onecamera;

public class OneLatestIDR {
    public ByteBuf mIDRFrame;
    public OneGyroField mOneGyroField;
}
