/*
 * Wraps the upload url of one upload in a single mutable field.
 */
package com.mineTro.vrcameraphone.model.streetView;

public class UploadUrlData {
    String uploadUrl;

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }
}
