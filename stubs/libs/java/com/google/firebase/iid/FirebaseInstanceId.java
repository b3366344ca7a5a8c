// Stand-in for Firebase's FirebaseInstanceId: this install's token is a random id kept in SharedPreferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * getToken never returns null here, unlike Firebase's, which returns null until its server-issued
 * token is ready.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instancia = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instancia;
    }

    public synchronized String getToken() {
        SharedPreferences p = ActivityThread.currentApplication().getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = p.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            p.edit().putString("token", token).apply();
        }
        return token;
    }
}
