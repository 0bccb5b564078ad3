/*
 * Holds one entry of a panorama listing: its type, its id and its data block, all read-only
 * through getters.
 */
package com.mineTro.vrcameraphone.model.panono;

public class ItemResp {
    private String type;
    private String id;
    private DataResp data;

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public DataResp getData() {
        return data;
    }

}
