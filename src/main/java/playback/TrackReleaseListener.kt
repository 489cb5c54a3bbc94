package playback

/** Told on its own thread when an audio track event of [kind] (5: released) happens. */
fun interface TrackReleaseListener {
    fun onEvent(kind: Int)
}
