/*
 * Stand-in for okhttputils 2.3.x's OtherRequestBuilder (com.zhy:okhttputils): PUT and DELETE with a body.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.OtherRequest;
import com.zhy.http.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.RequestBody;

public class OtherRequestBuilder extends OkHttpRequestBuilder {
    private final String method;
    private RequestBody requestBody;

    public OtherRequestBuilder(String method) {
        this.method = method;
    }

    public OtherRequestBuilder requestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    @Override
    public OtherRequestBuilder url(String url) {
        super.url(url);
        return this;
    }

    @Override
    public OtherRequestBuilder headers(Map<String, String> headers) {
        super.headers(headers);
        return this;
    }

    @Override
    public OtherRequestBuilder addHeader(String key, String val) {
        super.addHeader(key, val);
        return this;
    }

    @Override
    public RequestCall build() {
        return new OtherRequest(requestBody, method, url, tag, params, headers).build();
    }
}
