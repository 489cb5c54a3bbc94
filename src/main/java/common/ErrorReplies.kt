package common

import java.util.concurrent.ExecutionException

/** Errors in the form the Dart side reads: code, message, details. */
object ErrorReplies {
    fun noCurrentUser() = listOf<Any?>("no-current-user", "No user currently signed in.", null)

    fun fromException(e: Exception): List<Any?> {
        // Tasks.await wraps a failed task's exception; the Dart side wants the original.
        val cause = (e as? ExecutionException)?.cause ?: e
        return listOf(cause.javaClass.simpleName, cause.message, null)
    }
}
