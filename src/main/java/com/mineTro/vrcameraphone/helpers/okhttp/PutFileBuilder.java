/*
 * Collects the URL, tag, headers, file and media type for a file PUT, then hands them to
 * PutFileRequest and returns its RequestCall. Each setter returns the builder for chaining. file()
 * and mediaType() return the base builder type, so they are best called after the
 * PutFileBuilder-typed setters.
 */
package com.mineTro.vrcameraphone.helpers.okhttp;

import com.zhy.http.okhttp.builder.OkHttpRequestBuilder;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;

public class PutFileBuilder extends OkHttpRequestBuilder{

    private File file;
    private MediaType mediaType;

    public OkHttpRequestBuilder file(File file) {
        this.file = file;
        return this;
    }

    public OkHttpRequestBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public RequestCall build() {
        // params is inherited and passed through unchanged; this builder has no setter of its own
        // for it.
        return new PutFileRequest(url, tag, params, headers, file, mediaType).build();
    }

    @Override
    public PutFileBuilder url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public PutFileBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public PutFileBuilder headers(Map<String, String> headers) {
        // Replaces the whole header map, discarding any headers added earlier with addHeader.
        this.headers = headers;
        return this;
    }


    @Override
    public PutFileBuilder addHeader(String key, String val) {
        // The map is created only on the first header. A LinkedHashMap keeps the headers in
        // insertion order.
        if (this.headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return this;
    }

}
