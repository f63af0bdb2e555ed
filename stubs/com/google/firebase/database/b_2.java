// Stands for the Realtime Database's DatabaseError under its mangled name.
package com.google.firebase.database;

public class b_2 extends DatabaseError {

    b_2(String message, String details) {
        super(message, details);
    }

    /** getMessage */
    public String b() {
        return message;
    }

    /** getDetails */
    public String c() {
        return details;
    }
}
