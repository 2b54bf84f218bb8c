package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database error (see FirebaseDatabase in this folder).
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
