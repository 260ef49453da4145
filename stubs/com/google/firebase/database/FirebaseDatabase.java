/*
 * Replacement for Firebase (stubs/, see README): only the members this app calls. There is no
 * server here: the database keeps what is written in memory, by path, and logs each write.
 */
package com.google.firebase.database;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /**
     * Leaf values by their full path, such as /v3/id/Ads.
     */
    private final Map<String, Object> values = new TreeMap<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /**
     * A value replaces the node at the path with all it held below; null removes it.
     */
    synchronized void write(String path, Object value) {
        Iterator<String> keys = values.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals(path) || key.startsWith(path + "/")) {
                keys.remove();
            }
        }
        if (value != null) {
            values.put(path, value);
        }
        Log.i("FirebaseDatabase", "set " + path + " = " + value);
    }
}
