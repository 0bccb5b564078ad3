package com.mineTro.vrcameraphone.model.panono.single;

/**
 * One size of a Panono panorama's equirectangular image.
 */
public class EquirectangularResp {
    private int width;
    private String url;

    public int getWidth() {
        return width;
    }

    public String getUrl() {
        return url;
    }
}
