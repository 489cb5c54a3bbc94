package streaming

/** What a track load reads from; [session] is whoever owns the track, a [StreamSession] here. */
class TrackLoadable(val session: Any)
