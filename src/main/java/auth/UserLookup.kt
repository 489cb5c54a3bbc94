package auth

import com.google.firebase.auth.FirebaseUser

object UserLookup {
    /** The user signed in to the plugin's auth instance, or null. */
    fun currentUser(plugin: AuthPlugin): FirebaseUser? = plugin.auth.currentUser
}
