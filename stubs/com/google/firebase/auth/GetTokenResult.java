// Stand-in for Firebase Auth's GetTokenResult: an ID token and its claims; its times are claims.
package com.google.firebase.auth;

import java.util.Map;

/**
 * Lacks getSignInProvider and getSignInSecondFactor, which Firebase's GetTokenResult also offers.
 */
public class GetTokenResult {
    private final String token;
    private final Map<String, Object> claims;

    public GetTokenResult(String token, Map<String, Object> claims) {
        this.token = token;
        this.claims = claims;
    }

    public String getToken() { return token; }

    public Map<String, Object> getClaims() { return claims; }

    public long getAuthTimestamp() { return seconds("auth_time"); }

    public long getIssuedAtTimestamp() { return seconds("iat"); }

    public long getExpirationTimestamp() { return seconds("exp"); }

    private long seconds(String claim) {
        return claims.get(claim) instanceof Number n ? n.longValue() : 0;
    }
}
