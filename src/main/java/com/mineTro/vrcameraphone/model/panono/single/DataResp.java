/*
 * Holds the image id and the image sets of one panorama, read-only through getters.
 */
package com.mineTro.vrcameraphone.model.panono.single;

public class DataResp {
    private String image_id;
    private ImagesResp images;

    public String getImage_id() {
        return image_id;
    }

    public ImagesResp getImages() {
        return images;
    }


}
