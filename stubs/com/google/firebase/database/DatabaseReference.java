// Stands for the Realtime Database's DatabaseReference: a place in the in-process tree, to read, write or go below.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, 0, 0);
    }

    /** child */
    public DatabaseReference a(String child) {
        return new d_2(LocalTree.join(path, child));
    }

    /** push: a new child whose key sorts after all keys pushed before. */
    public DatabaseReference a() {
        return a(LocalTree.pushKey());
    }

    /** setValue: beans are stored as the values of their getters. */
    public void a(Object value) {
        LocalTree.write(path, value);
    }

    /** removeValue */
    public void b() {
        LocalTree.write(path, null);
    }

    /** getKey */
    public String e() {
        return LocalTree.lastSegment(path);
    }
}
