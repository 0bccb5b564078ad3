package com.mineTro.vrcameraphone.model.apiParameter;

import com.mineTro.vrcameraphone.model.firebase.MarkersData;

import java.util.List;

/**
 * The server's answer to GET api/v2/buildings/{id}: the building's id and, when asked with
 * fields=markers, its markers.
 */
public class BuildingsRespParameters {
    private String objectId;
    private List<MarkersData> markers;

    public String getObjectId() {
        return objectId;
    }

    public List<MarkersData> getMarkers() {
        return markers;
    }
}
