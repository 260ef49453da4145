/*
 * Replacement for Firebase (stubs/, see README): only the members this app calls. There is no
 * server here: the database keeps what is written in memory, by path, and logs each write.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
