// Stand-in for Firebase Auth, written for this project: the real library can't be had here.
package com.google.firebase.auth;

/**
 * There is no getUser() here, unlike in Firebase's interface.
 */
public interface AuthResult {
}
