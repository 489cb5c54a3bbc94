package streaming

/** Loads one streamed track's data through [loadable]. */
class TrackLoadTask(val loadable: TrackLoadable)
