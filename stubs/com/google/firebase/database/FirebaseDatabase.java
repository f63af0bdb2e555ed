// Stands for the Firebase Realtime Database: a small replacement keeping the database in this process (LocalTree).
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private FirebaseDatabase() { }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        // Path characters go unchecked; Firebase rejects . # $ [ and ].
        return new DatabaseReference(LocalTree.join("", path));
    }
}
