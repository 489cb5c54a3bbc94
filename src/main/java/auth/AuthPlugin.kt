package auth

import com.google.firebase.auth.FirebaseAuth

/** Serves the Dart side's auth calls from [auth]. */
class AuthPlugin(val auth: FirebaseAuth)
