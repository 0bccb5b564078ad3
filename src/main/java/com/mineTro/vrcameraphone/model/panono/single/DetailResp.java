/*
 * Holds one panorama response: its type, its id, a self value and its data block. There are
 * getters only and no setters.
 */
package com.mineTro.vrcameraphone.model.panono.single;

public class DetailResp {
    private String type;
    private String id;
    private String self;
    private DataResp data;

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getSelf() {
        return self;
    }

    public DataResp getData() {
        return data;
    }
}
