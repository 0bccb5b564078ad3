/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (com.google.firebase:firebase-database):
 * a path of the stand-in server's tree.
 */
package com.google.firebase.database;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null);
    }

    /** pathString may hold several segments, e.g. "buildings/" + id. */
    public DatabaseReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }
}
