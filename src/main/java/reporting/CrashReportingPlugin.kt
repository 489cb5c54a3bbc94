package reporting

import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Serves the Dart side's crash-reporting calls. */
class CrashReportingPlugin {
    companion object {
        /** Crashlytics keeps one flag, for the default app; no other app reports crashes. */
        fun isCollectionEnabled(plugin: CrashReportingPlugin, app: FirebaseApp) =
            app.name == "[DEFAULT]" && FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled
    }
}
