/*
 * Links one panorama's PanoramasData to a Building string and a Markers map of strings. The
 * constructor makes Markers an empty map so it can be filled at once, while data and Building stay
 * null until their setters run. PanoramasData keeps its own separate Markers map, and no code here
 * keeps the two in sync.
 */
package com.mineTro.vrcameraphone.model.firebase;

import java.util.HashMap;
import java.util.Map;

public class Panoramas {
    private PanoramasData data;
    private String Building;
    private Map<String,String> Markers;

    public Panoramas(){
        Markers= new HashMap<>();
    }

    public String getBuilding() {
        return Building;
    }

    public void setBuilding(String building) {
        Building = building;
    }

    public Map<String, String> getMarkers() {
        return Markers;
    }

    public void setMarkers(Map<String, String> markers) {
        Markers = markers;
    }

    public PanoramasData getData() {
        return data;
    }

    public void setData(PanoramasData data) {
        this.data = data;
    }
}
