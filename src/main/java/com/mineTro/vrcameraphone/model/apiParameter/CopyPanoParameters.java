package com.mineTro.vrcameraphone.model.apiParameter;

/**
 * The body of POST api/v2/panoramas/copy: the panorama to copy and the building that gets the copy.
 */
public class CopyPanoParameters {
    private String panoramaId;
    private String buildingId;

    public CopyPanoParameters(String panoramaId, String buildingId) {
        this.panoramaId = panoramaId;
        this.buildingId = buildingId;
    }
}
