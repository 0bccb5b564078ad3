/*
 * A public byte array with offset and size fields; nothing ties them to the array's length.
 */
package com.melsatra.onecamera;

public class ByteBuf {
    public byte[] data;
    public int offset;
    public int size;
}
