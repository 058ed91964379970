// Stand-in for Firebase Storage, written for this project: the real library can't be had here.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * Stored files live only in this process's memory, keyed by path.
 */
public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    static final Map<String, byte[]> files = new HashMap<>();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
