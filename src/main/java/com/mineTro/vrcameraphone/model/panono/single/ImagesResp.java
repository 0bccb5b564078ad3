/*
 * Groups the thumbnail and equirectangular image lists of one panorama. The getters return the
 * stored lists themselves, so callers share them and can change them.
 */
package com.mineTro.vrcameraphone.model.panono.single;

import java.util.ArrayList;

public class ImagesResp {

    private ArrayList<ThumbnailResp> thumbnails;
    private ArrayList<EquirectangularResp> equirectangulars;

    public ArrayList<ThumbnailResp> getThumbnails() {
        return thumbnails;
    }

    public ArrayList<EquirectangularResp> getEquirectangulars() {
        return equirectangulars;
    }


}
