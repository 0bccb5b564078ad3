/*
 * Stand-in for Fast Android Networking's ANRequest (com.amitshekhar.android:android-networking):
 * see AndroidNetworking.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ANRequest {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Request request;

    private ANRequest(Request request) {
        this.request = request;
    }

    /** Runs the request on the calling thread. */
    public ANResponse<Response> executeForOkHttpResponse() {
        try {
            return new ANResponse<>(AndroidNetworking.getClient().newCall(request).execute());
        } catch (IOException e) {
            // The IOException is dropped and the response holds null, unlike Fast Android
            // Networking, whose ANResponse for a failed call carries an ANError.
            return new ANResponse<>(null);
        }
    }

    public <T> void getAsObject(final Class<T> objectClass, final ParsedRequestListener<T> listener) {
        AndroidNetworking.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final ANError error = new ANError(0, null, e);
                MAIN.post(() -> listener.onError(error));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    final ANError error = new ANError(response.code(), body, null);
                    MAIN.post(() -> listener.onError(error));
                    return;
                }
                try {
                    final T parsed = new Gson().fromJson(body, objectClass);
                    MAIN.post(() -> listener.onResponse(parsed));
                } catch (RuntimeException e) {
                    final ANError error = new ANError(response.code(), body, e);
                    MAIN.post(() -> listener.onError(error));
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    abstract static class Builder<B extends Builder> {
        private String url;
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> queryParameters = new LinkedHashMap<>();
        private final Map<String, String> pathParameters = new LinkedHashMap<>();

        Builder(String url) {
            this.url = url;
        }

        public B addHeaders(Map<String, String> headerMap) {
            if (headerMap != null) {
                headers.putAll(headerMap);
            }
            return (B) this;
        }

        public B addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return (B) this;
        }

        public B addPathParameter(String key, String value) {
            pathParameters.put(key, value);
            return (B) this;
        }

        /**
         * The priority is ignored here, unlike the library, which uses it to order queued
         * requests.
         */
        public B setPriority(Priority priority) {
            return (B) this;
        }

        Request.Builder start() {
            String u = url;
            try {
                for (Map.Entry<String, String> p : pathParameters.entrySet()) {
                    u = u.replace("{" + p.getKey() + "}", URLEncoder.encode(p.getValue(), "UTF-8"));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            HttpUrl.Builder httpUrl = HttpUrl.get(u).newBuilder();
            for (Map.Entry<String, String> q : queryParameters.entrySet()) {
                httpUrl.addQueryParameter(q.getKey(), q.getValue());
            }
            Request.Builder b = new Request.Builder().url(httpUrl.build());
            for (Map.Entry<String, String> h : headers.entrySet()) {
                b.header(h.getKey(), h.getValue());
            }
            return b;
        }

        public abstract ANRequest build();
    }

    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {
        public GetRequestBuilder(String url) {
            super(url);
        }

        @Override
        public ANRequest build() {
            return new ANRequest(start().get().build());
        }
    }

    public static class PostRequestBuilder extends Builder<PostRequestBuilder> {
        private final FormBody.Builder form = new FormBody.Builder();
        private RequestBody body;

        public PostRequestBuilder(String url) {
            super(url);
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject json) {
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
            return this;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value);
            return this;
        }

        @Override
        public ANRequest build() {
            return new ANRequest(start().post(body != null ? body : form.build()).build());
        }
    }
}
