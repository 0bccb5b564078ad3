/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which is not served here.
 * signInWithCustomToken asks the stand-in server whether it issued the token
 * (GET <server>/firebase/.auth?token=..., {"uid": ...} or 401); the task succeeds only then. The
 * server is the system property vrcamera.server (default http://127.0.0.1:8089).
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCustomToken(final String token) {
        final AuthTask task = new AuthTask();
        Thread t = new Thread(() -> {
            String signedIn = null;
            try {
                String server = System.getProperty("vrcamera.server", "http://127.0.0.1:8089");
                HttpURLConnection c = (HttpURLConnection) new URL(server + "/firebase/.auth?token="
                        + URLEncoder.encode(String.valueOf(token), "UTF-8")).openConnection();
                if (c.getResponseCode() == 200) {
                    try (InputStream in = c.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                        signedIn = JsonParser.parseString(out.toString(StandardCharsets.UTF_8.name()))
                                .getAsJsonObject().get("uid").getAsString();
                    }
                }
                c.disconnect();
            } catch (Exception e) {
                signedIn = null;
            }
            // The uid is kept only on this task: unlike Firebase Auth, nothing records a current
            // user on the FirebaseAuth instance.
            task.complete(signedIn);
        }, "firebase-auth");
        t.setDaemon(true);
        t.start();
        return task;
    }

    private static class AuthTask extends Task<AuthResult> {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final List<OnCompleteListener<AuthResult>> listeners = new ArrayList<>();
        private boolean complete;
        private String uid;

        synchronized void complete(String uid) {
            this.uid = uid;
            complete = true;
            for (OnCompleteListener<AuthResult> l : listeners) {
                main.post(() -> l.onComplete(this));
            }
            listeners.clear();
        }

        @Override
        public synchronized boolean isSuccessful() {
            return complete && uid != null;
        }

        @Override
        public synchronized Task<AuthResult> addOnCompleteListener(Activity activity, OnCompleteListener<AuthResult> listener) {
            if (complete) {
                main.post(() -> listener.onComplete(this));
            } else {
                listeners.add(listener);
            }
            return this;
        }
    }
}
