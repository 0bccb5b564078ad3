/*
 * Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which is not
 * served here. It reads the tree that the stand-in server keeps, over the server's Firebase-like REST
 * protocol: GET <server>/firebase/<path>.json[?orderBy="child"&equalTo=value] for a value, and the
 * long poll GET <server>/firebase/.version?after=N, which answers when the tree has changed. Each
 * listener gets the current value, then a call for every change of its query's value, on the main
 * thread. The server is the system property vrcamera.server (default http://127.0.0.1:8089).
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    final String base = System.getProperty("vrcamera.server", "http://127.0.0.1:8089") + "/firebase/";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private final ExecutorService reader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "firebase-database-reader");
        t.setDaemon(true);
        return t;
    });
    private Thread watcher;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    void register(Registration registration) {
        synchronized (registrations) {
            registrations.add(registration);
            if (watcher == null) {
                watcher = new Thread(this::watch, "firebase-database-watcher");
                watcher.setDaemon(true);
                watcher.start();
            }
        }
        reader.execute(registration::refresh);
    }

    /**
     * The listener is removed from every query it was registered on, while Firebase's
     * removeEventListener removes it only from the query it is called on.
     */
    void unregister(Object listener) {
        synchronized (registrations) {
            for (Registration r : new ArrayList<>(registrations)) {
                if (r.listener == listener) {
                    r.active = false;
                    registrations.remove(r);
                }
            }
        }
    }

    /** Long-polls the tree's change counter and re-reads every live query when it moves, while there are listeners. */
    private void watch() {
        long version = -1;
        Pattern number = Pattern.compile("-?\\d+");
        while (true) {
            try {
                Matcher m = number.matcher(get(base + ".version?after=" + version));
                long now = m.find() ? Long.parseLong(m.group()) : version;
                synchronized (registrations) {
                    if (registrations.isEmpty()) {
                        watcher = null;
                        return;
                    }
                    if (now != version) {
                        version = now;
                        for (Registration r : registrations) {
                            reader.execute(r::refresh);
                        }
                    }
                }
            } catch (IOException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(60000);
        try {
            if (c.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            c.disconnect();
        }
    }

    /** Firebase's key order: keys that are integers first, by value, then the others as strings. */
    static List<String> sortedKeys(JsonObject object) {
        List<String> keys = new ArrayList<>(object.keySet());
        keys.sort((a, b) -> {
            // Only keys of at most nine digits count as integers here, while Firebase treats every
            // key that fits a 32-bit integer as one, so a ten-digit key such as "2000000000" sorts
            // among the strings in this stub.
            boolean ia = a.matches("-?\\d{1,9}"), ib = b.matches("-?\\d{1,9}");
            if (ia && ib) {
                return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
            }
            return ia ? -1 : ib ? 1 : a.compareTo(b);
        });
        return keys;
    }

    /** One listener on one query; refresh() runs on the reader thread, delivery on the main thread. */
    static class Registration {
        final Query query;
        final Object listener;
        final boolean single;
        volatile boolean active = true;
        private JsonElement last;

        Registration(Query query, Object listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }

        void refresh() {
            if (!active) {
                return;
            }
            JsonElement now;
            try {
                now = JsonParser.parseString(get(query.url()));
            } catch (IOException | RuntimeException e) {
                // Only a failure on the first read cancels the listener, and later failures are
                // dropped with the last value kept, while Firebase cancels a listener when a read
                // is denied and otherwise keeps retrying.
                if (last == null) {
                    last = JsonNull.INSTANCE;
                    final DatabaseError error = new DatabaseError(String.valueOf(e.getMessage()));
                    query.database.mainHandler.post(() -> cancel(error));
                }
                return;
            }
            if (now.equals(last)) {
                return;
            }
            final JsonElement before = last;
            last = now;
            query.database.mainHandler.post(() -> deliver(before, now));
        }

        private void cancel(DatabaseError error) {
            if (!active) {
                return;
            }
            query.database.unregister(listener);
            if (listener instanceof ValueEventListener) {
                ((ValueEventListener) listener).onCancelled(error);
            } else {
                ((ChildEventListener) listener).onCancelled(error);
            }
        }

        private void deliver(JsonElement before, JsonElement now) {
            if (!active) {
                return;
            }
            if (single) {
                query.database.unregister(listener);
            }
            if (listener instanceof ValueEventListener) {
                ((ValueEventListener) listener).onDataChange(new DataSnapshot(query.key(), now));
                return;
            }
            // This stub never calls onChildMoved: a child whose sort position changes is reported
            // only through onChildChanged when its value differs, while Firebase reports the move
            // itself.
            ChildEventListener children = (ChildEventListener) listener;
            JsonObject old = before != null && before.isJsonObject() ? before.getAsJsonObject() : new JsonObject();
            JsonObject cur = now.isJsonObject() ? now.getAsJsonObject() : new JsonObject();
            for (String key : sortedKeys(old)) {
                if (!cur.has(key) && active) {
                    children.onChildRemoved(new DataSnapshot(key, old.get(key)));
                }
            }
            String previous = null;
            for (String key : sortedKeys(cur)) {
                if (!active) {
                    return;
                }
                if (!old.has(key)) {
                    children.onChildAdded(new DataSnapshot(key, cur.get(key)), previous);
                } else if (!old.get(key).equals(cur.get(key))) {
                    children.onChildChanged(new DataSnapshot(key, cur.get(key)), previous);
                }
                previous = key;
            }
        }
    }
}
