// Stands for the Realtime Database's DatabaseError (the in-process tree never fails a read).
package com.google.firebase.database;

/**
 * Holds no error code, unlike Firebase's class with getCode.
 */
public class DatabaseError {

    final String message;
    final String details;

    DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
