// Stand-in for Firebase Realtime Database, written for this project: the real library can't
// be had here.
// The "server" is one in-memory tree shared by the whole process.
package com.google.firebase.database;

/**
 * Data lives only in this process's memory, unlike Firebase, which syncs it with a server.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    // Nested TreeMaps with String, Boolean, Long or Double leaves; null while empty. Writes copy
    // the maps along their path instead of changing them, so snapshots can share them.
    static Object root;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}
