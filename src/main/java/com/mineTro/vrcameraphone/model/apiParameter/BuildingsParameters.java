package com.mineTro.vrcameraphone.model.apiParameter;

/**
 * The changes of one building in PUT api/v2/buildings ({id: {name, logo, floorplan}}); a field left
 * null is not sent.
 */
public class BuildingsParameters {
    private String name;
    private String logo;
    private String floorplan;

    public void setName(String name) {
        this.name = name;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setFloorplan(String floorplan) {
        this.floorplan = floorplan;
    }
}
