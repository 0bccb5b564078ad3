/*
 * Stand-in for okhttputils 2.3.x's PostFileRequest (com.zhy:okhttputils): a file as the body
 * (application/octet-stream unless a media type is given).
 */
package com.zhy.http.okhttp.request;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFileRequest extends OkHttpRequest {
    protected File file;
    protected MediaType mediaType;

    public PostFileRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, File file, MediaType mediaType) {
        super(url, tag, params, headers);
        this.file = file;
        this.mediaType = mediaType == null ? MediaType.parse("application/octet-stream") : mediaType;
    }

    /**
     * Unlike the library's file request, this body reports no upload progress to the callback.
     */
    @Override
    protected RequestBody buildRequestBody() {
        return RequestBody.create(mediaType, file);
    }

    @Override
    protected Request buildRequest(RequestBody requestBody) {
        return builder.post(requestBody).build();
    }
}
