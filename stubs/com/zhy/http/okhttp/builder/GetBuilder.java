/*
 * Stand-in for okhttputils 2.3.x's GetBuilder (com.zhy:okhttputils): params go into the query.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.GetRequest;
import com.zhy.http.okhttp.request.RequestCall;

public class GetBuilder extends OkHttpRequestBuilder {
    @Override
    public RequestCall build() {
        return new GetRequest(url, tag, params, headers).build();
    }
}
