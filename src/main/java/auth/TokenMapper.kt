package auth

import com.google.firebase.auth.GetTokenResult

object TokenMapper {
    /** The Dart side builds dates from milliseconds; the token's times are in seconds. */
    fun toTokenResult(result: GetTokenResult) = mapOf(
        "token" to result.token,
        "authTimestamp" to result.authTimestamp * 1000,
        "issuedAtTimestamp" to result.issuedAtTimestamp * 1000,
        "expirationTimestamp" to result.expirationTimestamp * 1000,
        "claims" to result.claims
    )
}
