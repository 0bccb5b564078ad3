/*
 * Serializable record of a property: nested PropertiesData, a string-to-string Buildings map,
 * owner and admin ids, and an isCheck flag that starts false. Unlike Buildings, no constructor
 * creates the map, so getBuildings returns null until setBuildings runs, and callers must check
 * for null before adding entries.
 */
package com.mineTro.vrcameraphone.model.firebase;

import java.io.Serializable;
import java.util.Map;

public class Properties implements Serializable {
    private PropertiesData data;
    private Map<String,String> Buildings;
    private String Owner;
    private String AdminId;
    boolean isCheck =false;

    public String getAdminId() {
        return AdminId;
    }

    public void setAdminId(String adminId) {
        AdminId = adminId;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public Map<String, String> getBuildings() {
        return Buildings;
    }

    public void setBuildings(Map<String, String> buildings) {
        Buildings = buildings;
    }

    public String getOwner() {
        return Owner;
    }

    public void setOwner(String owner) {
        Owner = owner;
    }

    public PropertiesData getData() {
        return data;
    }

    public void setData(PropertiesData data) {
        this.data = data;
    }
}
