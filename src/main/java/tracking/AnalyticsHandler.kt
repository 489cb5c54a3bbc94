package tracking

import com.google.firebase.analytics.FirebaseAnalytics

/** Forwards the Dart side's analytics calls to [analytics]. */
class AnalyticsHandler(val analytics: FirebaseAnalytics)
