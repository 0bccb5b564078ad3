/*
 * Holds one token string through a plain getter and setter; it starts as null.
 */
package com.mineTro.vrcameraphone.model.firebase;

public class FirebaseAuthObject {
    String  firebaseToken;

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }
}
