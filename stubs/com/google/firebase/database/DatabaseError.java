// Stand-in for Firebase Realtime Database, written for this project: the real library can't
// be had here.
package com.google.firebase.database;

/**
 * It carries no error code, unlike Firebase's error.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
