/*
 * Serializable record of a building: string-to-string maps named Panoramas and Properties, owner
 * and admin ids, a nested BuildingsData payload and an isCheck flag that starts false. The
 * constructor creates both maps empty, so callers can put entries without a null check, while data
 * stays null until setData runs. The setters assign the caller's map object itself, so later
 * changes to that map show up here too.
 */
package com.mineTro.vrcameraphone.model.firebase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Buildings implements Serializable {
    private Map<String,String> Panoramas;
    private Map<String,String> Properties;
    private String Owner;
    private String AdminId ;
    /**
     * The accessors for this flag are named isCheck and setCheck.
     */
    boolean isCheck =false;

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    /**
     * The nested payload is declared here between the accessors and stays null until setData is
     * called.
     */
    private BuildingsData data;
    public Buildings(){
        Panoramas = new HashMap<String, String>();
        Properties = new HashMap<String, String>();
    }

    public BuildingsData getData() {
        return data;
    }

    public void setData(BuildingsData data) {
        this.data = data;
    }

    public String getOwner() {
        return Owner;
    }

    public void setOwner(String owner) {
        Owner = owner;
    }

    public String getAdminId() {
        return AdminId;
    }

    public void setAdminId(String adminId) {
        AdminId = adminId;
    }

    public Map<String, String> getPanoramas() {
        return Panoramas;
    }

    public void setPanoramas(Map<String, String> panoramas) {
        Panoramas = panoramas;
    }

    public Map<String, String> getProperties() {
        return Properties;
    }

    public void setProperties(Map<String, String> properties) {
        Properties = properties;
    }
}
