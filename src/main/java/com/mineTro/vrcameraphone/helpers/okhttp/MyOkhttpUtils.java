/*
 * Extends OkHttpUtils with a static putFile() entry that returns a new PutFileBuilder for PUT
 * uploads.
 */
package com.mineTro.vrcameraphone.helpers.okhttp;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.OkHttpClient;

public class MyOkhttpUtils extends OkHttpUtils{

    public MyOkhttpUtils(OkHttpClient okHttpClient) {
        super(okHttpClient);
    }

    public static PutFileBuilder putFile() {
        return new PutFileBuilder();
    }

}
