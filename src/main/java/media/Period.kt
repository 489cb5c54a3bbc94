package media

/** One period of a timeline: a holder that lookups fill in, so they needn't allocate. */
class Period {
    var uid: Any? = null
}
