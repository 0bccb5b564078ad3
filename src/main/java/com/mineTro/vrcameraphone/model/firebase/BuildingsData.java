/*
 * Holds one tour's fields as a plain bean with getter and setter pairs, so code that reads stored
 * data can fill it field by field and, being Serializable, hand the whole record on as one value.
 */
package com.mineTro.vrcameraphone.model.firebase;

import java.io.Serializable;

/**
 * The data child of buildings/&lt;id&gt; in Firebase: one tour.
 */
public class BuildingsData implements Serializable {
    private String objectId;
    private String name;
    private String thumbnail;
    private String logo;
    private String floorplan;
    /**
     * Only getters exist for the two times, so they come only from the data that fills the object;
     * each stays 0 when absent.
     */
    private long createdAt;
    private long updatedAt;
    /**
     * Defaults to false, so a record without this field counts as visible.
     */
    private boolean unavailable;

    /**
     * An explicit no-argument constructor that leaves every field at its default, so a reader can
     * create an empty object first and set fields afterwards.
     */
    public BuildingsData() {
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getFloorplan() {
        return floorplan;
    }

    public void setFloorplan(String floorplan) {
        this.floorplan = floorplan;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * True when the tour is hidden (not published).
     */
    public boolean getUnavailable() {
        return unavailable;
    }
}
