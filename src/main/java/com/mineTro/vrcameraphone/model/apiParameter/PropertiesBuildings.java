package com.mineTro.vrcameraphone.model.apiParameter;

/**
 * The building ids to add to and remove from a group.
 */
public class PropertiesBuildings {
    private String[] add;
    private String[] remove;

    public String[] getAdd() {
        return add;
    }

    public void setAdd(String[] add) {
        this.add = add;
    }

    public String[] getRemove() {
        return remove;
    }

    public void setRemove(String[] remove) {
        this.remove = remove;
    }
}
