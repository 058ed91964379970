// Stand-in for Firebase Realtime Database, written for this project: the real library can't
// be had here.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
