/*
 * Describes one thumbnail: its url, its content type, and its height and width. Height and width
 * are kept as strings, so callers must parse them before doing arithmetic.
 */
package com.mineTro.vrcameraphone.model.panono.single;

public class ThumbnailResp {
    private String height;
    private String url;
    private String content_type;
    private String width;

    public String getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    public String getContent_type() {
        return content_type;
    }

    public String getWidth() {
        return width;
    }
}
