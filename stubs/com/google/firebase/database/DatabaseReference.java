// Stands for the Realtime Database's DatabaseReference: a place in the in-process tree, to read, write or go below.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, 0, 0);
    }

    public DatabaseReference child(String child) {
        return new DatabaseReference(LocalTree.join(path, child));
    }

    /** A new child whose key sorts after all keys pushed before. */
    public DatabaseReference push() {
        return child(LocalTree.pushKey());
    }

    /** Beans are stored as the values of their getters. */
    public void setValue(Object value) {
        // Writes at once and returns nothing, whereas Firebase's setValue returns a Task<Void>.
        LocalTree.write(path, value);
    }

    public void removeValue() {
        LocalTree.write(path, null);
    }

    public String getKey() {
        return LocalTree.lastSegment(path);
    }
}
