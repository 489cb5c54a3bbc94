// Stand-in for Firebase Analytics' FirebaseAnalytics: keeps the user id it is given.
package com.google.firebase.analytics;

public class FirebaseAnalytics {
    private String userId;

    public void setUserId(String id) { userId = id; }

    public String getUserId() { return userId; }
}
