package common

import android.net.Uri

// Told how a font load ended: the font file the provider gave, or why there is none.
interface LoadCallback {
    fun onLoaded(font: Uri)

    fun onFailed(e: Throwable)
}
