package com.telmebex.app

import com.telmebex.app.beauty.BeautyFilterPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The plugin finds flutter_webrtc through this engine, so it is set before the plugin
        // attaches.
        flutterEngine.plugins.add(BeautyFilterPlugin().also { it.flutterEngine = flutterEngine })
    }
}
