package app.tasks

import analytics.AnalyticsCollector

/** The player's queue of media periods; changes to it are reported to [analyticsCollector]. */
class PeriodQueue(val analyticsCollector: AnalyticsCollector)
