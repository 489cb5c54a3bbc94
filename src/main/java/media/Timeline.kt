package media

/** The periods a player can play, in order, each known by a uid that outlives the timeline. */
class Timeline(private val periodUids: List<Any>) {
    val periodCount get() = periodUids.size

    fun indexOf(uid: Any) = periodUids.indexOf(uid)

    fun getPeriod(index: Int, period: Period) = period.apply { uid = periodUids[index] }
}
