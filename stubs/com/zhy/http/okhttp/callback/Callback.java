/*
 * Stand-in for okhttputils 2.3.x's Callback (com.zhy:okhttputils): see OkHttpUtils.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {
    /** Runs on okhttp's thread. */
    public abstract T parseNetworkResponse(Response response) throws Exception;

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(T response);

    public void onAfter() {
    }

    /** Progress of an upload or download, 0..1. */
    public void inProgress(float progress) {
    }
}
