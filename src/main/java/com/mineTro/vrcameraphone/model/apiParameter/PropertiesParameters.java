package com.mineTro.vrcameraphone.model.apiParameter;

/**
 * The body of PUT api/v2/properties/{id}; a field left null is not sent. buildingIndex is a JSON
 * string mapping building ids to their order.
 */
public class PropertiesParameters {
    private String name;
    private String description;
    private String buildingIndex;
    private PropertiesBuildings buildings;

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setBuildingIndex(String buildingIndex) {
        this.buildingIndex = buildingIndex;
    }

    public PropertiesBuildings getBuildings() {
        return buildings;
    }

    public void setBuildings(PropertiesBuildings buildings) {
        this.buildings = buildings;
    }
}
