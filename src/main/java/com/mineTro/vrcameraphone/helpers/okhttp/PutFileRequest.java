package com.mineTro.vrcameraphone.helpers.okhttp;

import com.zhy.http.okhttp.request.PostFileRequest;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A file sent as the body of a PUT (as to a signed upload URL): okhttputils' PostFileRequest
 * with the method changed.
 */
public class PutFileRequest extends PostFileRequest {

    public PutFileRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, File file, MediaType mediaType) {
        super(url, tag, params, headers, file, mediaType);
    }

    @Override
    protected Request buildRequest(RequestBody requestBody) {
        return builder.put(requestBody).build();
    }
}
