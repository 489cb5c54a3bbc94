// Stand-in for the Flutter embedding's FlutterActivity: owns the FlutterEngine for the
// activity's life and registers the app's Flutter plugins on it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /** Registers the app's Flutter plugins, as the generated registrant does. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new FlutterWebRTCPlugin());
    }

    public FlutterEngine getFlutterEngine() { return flutterEngine; }

    @Override
    protected void onDestroy() {
        flutterEngine.destroy();
        super.onDestroy();
    }
}
