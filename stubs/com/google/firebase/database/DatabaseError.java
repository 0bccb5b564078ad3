/*
 * Stand-in for Firebase Realtime Database's DatabaseError (com.google.firebase:firebase-database):
 * a read that the stand-in server refused or could not answer.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
