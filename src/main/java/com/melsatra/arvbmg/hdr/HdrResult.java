package com.melsatra.arvbmg.hdr;

/**
 * The HDR merge of three brackets as RGB: 8 bits a channel, rows from the top.
 */
public class HdrResult {
    public int width;
    public int height;
    public byte[] rgb;
}
