package fonts

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import common.LoadCallback
import java.util.concurrent.Executor

// Asks a font provider for the emoji font, the way FontsContract does: a query answered with a
// row per font file.
class FontLoader(private val context: Context, private val authority: String) {
    val lock = Any()

    // Set under lock by whoever starts the load; the query must not run on the caller's thread.
    lateinit var executor: Executor

    fun load(callback: LoadCallback) = synchronized(lock) { executor }.execute {
        runCatching {
            val base = Uri.Builder().scheme("content").authority(authority).build()
            val query = arrayOf("emojicompat-emoji-font")
            context.contentResolver.query(base, arrayOf("_id"), "query = ?", query, null)
                ?.use {
                    check(it.moveToFirst()) { "no emoji font in $authority" }
                    ContentUris.withAppendedId(base, it.getLong(0))
                }
                ?: error("$authority did not answer")
        }.fold(callback::onLoaded, callback::onFailed)
    }
}
