// Stand-in for flutter_webrtc's FlutterWebRTCPlugin: answers its method channel through its handler.
package com.cloudwebrtc.webrtc;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

/**
 * This stub is not ActivityAware, unlike the plugin, so no activity reaches the handler.
 */
public class FlutterWebRTCPlugin implements FlutterPlugin {
    private MethodCallHandlerImpl methodCallHandler;
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        methodCallHandler = new MethodCallHandlerImpl(binding.getApplicationContext());
        channel = new MethodChannel(binding.getBinaryMessenger(), "FlutterWebRTC.Method");
        channel.setMethodCallHandler(methodCallHandler);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        methodCallHandler = null;
    }
}
