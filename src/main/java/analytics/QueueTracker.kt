package analytics

import app.tasks.PlayerImpl
import com.google.common.collect.ImmutableList
import media.Period
import media.Timeline
import source.PeriodId

/** Follows the player's queue of periods, so each event can name the period it belongs to. */
class QueueTracker {
    // Immutable, so the queue can't change under a lookup.
    var queue: ImmutableList<*> = ImmutableList.of<Any>()
    var playingPeriod: PeriodId? = null
    var readingPeriod: PeriodId? = null
    var currentPeriod: PeriodId? = null
    // Reused by every lookup instead of allocating one per event.
    val period = Period()
    val timelines = HashMap<PeriodId, Timeline>()

    fun updateTimelines(timeline: Timeline) {
        val tracked = queue + listOf(playingPeriod, readingPeriod, currentPeriod)
        // A period the new timeline dropped has no timeline left to describe it.
        timelines.clear()
        for (id in tracked) if (id is PeriodId && timeline.indexOf(id.periodUid) >= 0) timelines[id] = timeline
    }

    companion object {
        @JvmStatic
        fun findCurrentPeriod(player: PlayerImpl?, queue: ImmutableList<*>, playingPeriod: PeriodId?, period: Period?): PeriodId? {
            val timeline = player?.currentTimeline() ?: return null
            val index = player.currentPeriodIndex
            if (index !in 0 until timeline.periodCount) return null
            val uid = timeline.getPeriod(index, period ?: Period()).uid
            for (id in queue) if (id is PeriodId && id.periodUid == uid) return id
            // With nothing queued, the playing period still counts while the player is in it.
            return playingPeriod?.takeIf { queue.isEmpty() && it.periodUid == uid }
        }
    }
}
