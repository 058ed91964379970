// Stand-in for Firebase Auth, written for this project: the real library can't be had here.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    /**
     * It holds the password, unlike Firebase's user.
     */
    final String password;

    FirebaseUser(String uid, String password) {
        this.uid = uid;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }
}
