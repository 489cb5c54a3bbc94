package app.tasks

import media.Timeline

/** The player as analytics sees it: what it can play and which period it is in. */
class PlayerImpl(private val timeline: Timeline, val currentPeriodIndex: Int) {
    fun currentTimeline() = timeline
}
