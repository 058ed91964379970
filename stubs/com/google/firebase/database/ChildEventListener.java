// Stand-in for Firebase Realtime Database, written for this project: the real library can't
// be had here.
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildKey);

    void onChildChanged(DataSnapshot snapshot, String previousChildKey);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildKey);

    void onCancelled(DatabaseError error);
}
