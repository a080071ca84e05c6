/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid): no Firebase servers here, so
 * the push token is a random UUID made once per process; it is never empty and needs no URL
 * encoding. Only the members the app calls.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
