// Stands for the Realtime Database's ValueEventListener under its mangled name, whose methods take the mangled
// snapshot and error.
package com.google.firebase.database;

public interface m extends ValueEventListener {

    /** onDataChange */
    void a(a_2 snapshot);

    /** onCancelled */
    void a(b_2 error);

    @Override
    default void onDataChange(DataSnapshot snapshot) {
        a(new a_2(snapshot.c(), snapshot.a()));
    }

    @Override
    default void onCancelled(DatabaseError error) {
        a(new b_2(error.message, error.details));
    }
}
