// Stand-in for Firebase Auth's FirebaseAuth: holds the signed-in user, or null.
package com.google.firebase.auth;

public class FirebaseAuth {
    private final FirebaseUser currentUser;

    public FirebaseAuth(FirebaseUser currentUser) { this.currentUser = currentUser; }

    public FirebaseUser getCurrentUser() { return currentUser; }
}
