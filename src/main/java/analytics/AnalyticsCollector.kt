package analytics

import app.tasks.PlayerImpl

/** Collects playback events; [player] is null until one is attached. */
class AnalyticsCollector(val player: PlayerImpl?) {
    val queueTracker = QueueTracker()
}
