// Stands for the Realtime Database's DatabaseReference under its mangled name; every reference is one of these.
package com.google.firebase.database;

public class d_2 extends DatabaseReference {

    d_2(String path) {
        super(path);
    }

    /** child */
    @Override
    public d_2 a(String child) {
        return (d_2) super.a(child);
    }
}
