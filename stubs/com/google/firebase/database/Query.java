/*
 * Stand-in for Firebase Realtime Database's Query (com.google.firebase:firebase-database): a path of
 * the stand-in server's tree with an optional orderByChild/equalTo filter. Listeners get the current
 * value at once and every change after it, on the main thread.
 */
package com.google.firebase.database;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private final String equalTo;

    Query(FirebaseDatabase database, String path, String orderBy, String equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    /**
     * A later call replaces the ordering unchecked; the Firebase SDK throws on a null or reserved
     * path and on a second orderBy call.
     */
    public Query orderByChild(String child) {
        return new Query(database, path, child, equalTo);
    }

    /**
     * A later call replaces the value; the Firebase SDK throws on a second equalTo.
     */
    public Query equalTo(String value) {
        return new Query(database, path, orderBy, new Gson().toJson(value));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(new FirebaseDatabase.Registration(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.register(new FirebaseDatabase.Registration(this, listener, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(new FirebaseDatabase.Registration(this, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unregister(listener);
    }

    String key() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    String url() {
        String url = database.base + path + ".json";
        if (orderBy != null) {
            try {
                url += "?orderBy=" + URLEncoder.encode("\"" + orderBy + "\"", "UTF-8");
                if (equalTo != null) {
                    url += "&equalTo=" + URLEncoder.encode(equalTo, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return url;
    }
}
