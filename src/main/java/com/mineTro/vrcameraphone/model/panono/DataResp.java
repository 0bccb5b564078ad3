package com.mineTro.vrcameraphone.model.panono;

/**
 * The data of one panorama in the Panono list answer: the detail answer's data
 * (model.panono.single.DataResp: image id and images) plus its title, description and creation
 * time. Field names are the JSON keys.
 */
public class DataResp extends com.mineTro.vrcameraphone.model.panono.single.DataResp {
    private String title;
    private String description;
    private String created_at;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCreated_at() {
        return created_at;
    }
}
