package fonts

import android.net.Uri
import common.LoadCallback
import java.util.concurrent.ExecutorService

// The executor was made for this one load, so it is shut down once the outcome is reported.
class ExecutorLoadCallback(private val callback: LoadCallback, private val executor: ExecutorService) : LoadCallback {
    override fun onLoaded(font: Uri) = try { callback.onLoaded(font) } finally { executor.shutdown() }

    override fun onFailed(e: Throwable) = try { callback.onFailed(e) } finally { executor.shutdown() }
}
