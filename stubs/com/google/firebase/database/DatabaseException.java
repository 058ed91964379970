// Stand-in for Firebase Realtime Database, written for this project: the real library can't
// be had here.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
