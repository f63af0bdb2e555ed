// Stands for the Firebase Realtime Database under its mangled name: the one FirebaseDatabase.
package com.google.firebase.database;

public class f_2 extends FirebaseDatabase {

    private static final f_2 instance = new f_2();

    private f_2() { }

    /** getInstance */
    public static f_2 a() {
        return instance;
    }

    /** getReference */
    @Override
    public d_2 a(String path) {
        return (d_2) super.a(path);
    }
}
