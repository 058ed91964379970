// Stand-in for Firebase Auth, written for this project: the real library can't be had here.
// Accounts live in memory for the life of the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Empty input gives a failed task here, whereas Firebase throws IllegalArgumentException
        // at the call.
        if (isEmpty(email) || isEmpty(password)) {
            return result(null, "The email address and password must not be empty.");
        }
        if (accounts.containsKey(email)) {
            return result(null, "The email address is already in use by another account.");
        }
        // There is no password length or email format check here, unlike in Firebase.
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        FirebaseUser user = new FirebaseUser(uid.toString(), password);
        accounts.put(email, user);
        return result(user, null);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (isEmpty(email) || isEmpty(password)) {
            return result(null, "The email address and password must not be empty.");
        }
        if (user == null) {
            return result(null, "There is no user record corresponding to this email address.");
        }
        return user.password.equals(password)
                ? result(user, null) : result(null, "The password is invalid.");
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public void signOut() {
        currentUser = null;
    }

    // A finished Task: signs user in, or fails with error.
    private Task<AuthResult> result(FirebaseUser user, String error) {
        // The task is finished on return and fails with a plain Exception. Firebase's task
        // completes later and fails with FirebaseAuthException subclasses.
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (error != null) {
            source.setException(new Exception(error));
        } else {
            currentUser = user;
            source.setResult(new AuthResult() {
            });
        }
        return source.getTask();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
