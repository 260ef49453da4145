/*
 * Replacement for Firebase (stubs/, see README): only the members this app calls. There is no
 * server here: the database keeps what is written in memory, by path, and logs each write.
 */
package com.google.firebase.database;

import java.util.Map;

public final class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    public void setValue(Object value) {
        database.write(path, value);
    }

    /**
     * Writes each key as a child, leaving the node's other children as they are.
     */
    public void updateChildren(Map<String, Object> children) {
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            child(entry.getKey()).setValue(entry.getValue());
        }
    }
}
