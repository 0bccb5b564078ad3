package com.melsatra.onecamera.cameraresponse;

/**
 * image is the picture taken; aeb_images holds one image per exposure bias of a bracketed
 * capture and is empty otherwise.
 */
public class TakePictureResponse {
    public int error_code;
    public Image image;
    public Image[] aeb_images;

    public static class Image {
        public String uri;
    }
}
