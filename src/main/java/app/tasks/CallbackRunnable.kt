package app.tasks

import playback.TrackReleaseListener

/** Delivers an event of [kind] to the listener on whichever thread runs it. */
class CallbackRunnable(private val listener: TrackReleaseListener, private val kind: Int) : Runnable {
    override fun run() = listener.onEvent(kind)
}
