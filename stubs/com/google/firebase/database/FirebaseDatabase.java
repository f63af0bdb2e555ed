// Stands for the Firebase Realtime Database: a small replacement keeping the database in this process (LocalTree).
package com.google.firebase.database;

public class FirebaseDatabase {

    FirebaseDatabase() { }

    /** getInstance */
    public static FirebaseDatabase a() {
        return f_2.a();
    }

    /** getReference */
    public DatabaseReference a(String path) {
        return new d_2(LocalTree.join("", path));
    }
}
