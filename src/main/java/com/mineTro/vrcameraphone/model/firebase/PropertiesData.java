package com.mineTro.vrcameraphone.model.firebase;

import java.io.Serializable;

/**
 * The data child of properties/&lt;id&gt; in Firebase: one group of tours. buildingIndex is a JSON
 * string mapping each building id to its position in the group.
 */
public class PropertiesData implements Serializable {
    private String objectId;
    private String name;
    private String description;
    private long createdAt;
    private String buildingIndex;

    public PropertiesData() {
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

    public String getDescription() {
        return description;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getBuildingIndex() {
        return buildingIndex;
    }

    public void setBuildingIndex(String buildingIndex) {
        this.buildingIndex = buildingIndex;
    }
}
