/*
 * Collects the state handed to a Unity scene: a path, a logo flag, the current panorama id, a user
 * profile, panorama, marker and building data, a flow name, server info and a skip flag. Plain
 * getters and setters read and write each field without checks.
 */
package com.mineTro.vrcameraphone.model.unityJsonModel;

import com.google.gson.annotations.Expose;
import com.mineTro.vrcameraphone.model.firebase.BuildingsData;
import com.mineTro.vrcameraphone.model.firebase.MarkersData;
import com.mineTro.vrcameraphone.model.firebase.PanoramasData;
import com.mineTro.vrcameraphone.model.users.Profile;

import java.util.HashMap;
import java.util.List;

public class UnityDataModel {
    @Expose
    String path = "";
    @Expose
    boolean isTopLogo = false;
    /**
     * currentPanoId and the profile and data fields below start as null until their setters are
     * called.
     */
    String currentPanoId;
    Profile profile;
    List<PanoramasData> panoramasData;
    List<MarkersData> markersData;
    BuildingsData buildingsData;
    /**
     * path and flow both start as empty strings rather than null.
     */
    String flow = "";
    /**
     * This is a raw HashMap, so its keys and values are untyped and callers must cast whatever
     * they read from it.
     */
    HashMap serverInfo;
    /**
     * isSkip starts as true while isTopLogo starts as false. Each keeps its starting value until
     * its setter changes it.
     */
    boolean isSkip = true;

    public boolean isSkip() {
        return isSkip;
    }

    public void setSkip(boolean skip) {
        isSkip = skip;
    }

    public HashMap getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(HashMap serverInfo) {
        this.serverInfo = serverInfo;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public String getCurrentPanoId() {
        return currentPanoId;
    }

    public void setCurrentPanoId(String currentPanoId) {
        this.currentPanoId = currentPanoId;
    }


    public BuildingsData getBuildingsData() {
        return buildingsData;
    }

    public void setBuildingsData(BuildingsData buildingsData) {
        this.buildingsData = buildingsData;
    }

    public List<PanoramasData> getPanoramasData() {
        return panoramasData;
    }

    public void setPanoramasData(List<PanoramasData> panoramasData) {
        this.panoramasData = panoramasData;
    }

    public List<MarkersData> getMarkersData() {
        return markersData;
    }

    public void setMarkersData(List<MarkersData> markersData) {
        this.markersData = markersData;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isTopLogo() {
        return isTopLogo;
    }

    public void setTopLogo(boolean topLogo) {
        isTopLogo = topLogo;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }
}
