// Stand-in for Firebase Auth's FirebaseUser: a signed-in user holding the ID token it was issued.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseUser {
    private final GetTokenResult token;

    public FirebaseUser(GetTokenResult token) { this.token = token; }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<>();
        // The held token serves until it expires; a new one needs the token service, absent here.
        if (forceRefresh || token.getExpirationTimestamp() <= System.currentTimeMillis() / 1000) {
            source.setException(new IllegalStateException("No token service to refresh the ID token"));
        } else {
            source.setResult(token);
        }
        return source.getTask();
    }
}
