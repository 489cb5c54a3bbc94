/*
 * Starts MainActivity under Robolectric, fakes one camera, then plays the Dart side by sending
 * method-channel calls through the engine's DartExecutor and printing each answer. After
 * getUserMedia opens a video track, it sends the beauty-filter calls, plants a face for the face
 * detector, pushes five fake camera frames into the track's sink and records what comes out.
 * Finally it destroys the activity to see what the processor reports.
 */
package com.telmebex.app

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.util.Range
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.LocalVideoTrack
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetector
import com.telmebex.app.beauty.BeautyFilterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter

// Starts the app under Robolectric and plays the camera and the Dart side, printing each answer.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BeautyExample {
    private lateinit var messenger: BinaryMessenger

    /**
     * The answer is read right after invokeMethod, so a reply that arrives later prints and
     * returns null.
     */
    private fun call(channel: String, method: String, args: Map<String, Any>? = null): Any? {
        var answer: Any? = null
        MethodChannel(messenger, channel).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(code: String, message: String?, details: Any?) { answer = "error $code: $message" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        println("$method ${args ?: "()"} -> $answer")
        return answer
    }

    private fun beauty(method: String, vararg args: Pair<String, Any>) =
        call("com.telmebex.beauty_filter", method, if (args.isEmpty()) null else mapOf(*args))

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, and throws if
     * the name is absent.
     */
    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    /**
     * Gives nine evenly spaced points with both ends included; line(220f, 240f, 420f, 240f) steps
     * x by 25 from 220 to 420.
     */
    private fun line(x0: Float, y0: Float, x1: Float, y1: Float) =
        (0..8).map { PointF(x0 + (x1 - x0) * it / 8, y0 + (y1 - y0) * it / 8) }

    @Test
    fun start() {
        // setup runs the activity through create, start and resume, so configureFlutterEngine has
        // added the beauty plugin by the next line.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        messenger = activity.flutterEngine.dartExecutor
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Gives three ranges for the setMinFps call below to pick from.
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            arrayOf(Range(15, 30), Range(30, 30), Range(7, 60)))
        shadowOf(activity.application.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)

        val media = call("FlutterWebRTC.Method", "getUserMedia", mapOf("constraints" to mapOf(
            "audio" to false, "video" to mapOf("width" to 640, "height" to 480, "frameRate" to 30))))
        // If getUserMedia answered with an error string, the cast to Map throws here.
        val trackId = (((media as Map<*, *>)["videoTracks"] as List<*>)[0] as Map<*, *>)["id"] as String
        // The camera opens and configures its session through main-looper callbacks.
        shadowOf(Looper.getMainLooper()).idle()

        beauty("getBeautyStatus")
        beauty("attachProcessor")
        beauty("attachProcessorByTrackId", "trackId" to trackId)
        // Uses an id that matches no track, to print how a missing track is answered.
        beauty("attachProcessorByTrackId", "trackId" to "no-such-track")
        beauty("setEnabled", "enabled" to true)
        // Sends an Int here and Doubles on the next line, so both number types reach the handler.
        beauty("setBeautyParams", "smoothness" to 1)
        beauty("setBeautyParams", "smoothness" to 0.5, "redness" to 0.2)
        beauty("setMakeup", "lipColor" to listOf(0.9, 0.1), "lipIntensity" to 0.8, "blushIntensity" to 0.4)
        beauty("setBeautyExtras", "whiten" to 0.2, "vibrance" to 0.3, "temporal" to 0.5)
        beauty("setLut", "lutName" to "mono")
        beauty("setLut", "lutName" to "none")
        beauty("setMinFps", "trackId" to trackId, "minFps" to 24)
        // last throws if nothing was logged under that tag.
        println("  CameraFpsController: " + ShadowLog.getLogsForTag("CameraFpsController").last().msg)

        // Face and contours in the detector's input, the 640x480 frame.
        FaceDetector.inFront = listOf(Face(Rect(220, 120, 420, 360), mapOf(
            FaceContour.FACE to line(220f, 240f, 420f, 240f),
            FaceContour.UPPER_LIP_TOP to line(280f, 300f, 360f, 300f),
            FaceContour.LOWER_LIP_BOTTOM to line(280f, 330f, 360f, 330f),
            FaceContour.LEFT_CHEEK to listOf(PointF(260f, 260f)),
            FaceContour.RIGHT_CHEEK to listOf(PointF(380f, 260f)))))
        val plugin = activity.flutterEngine.plugins.get(FlutterWebRTCPlugin::class.java)!!
        // Reaches the private localTracks map of the WebRTC plugin's call handler to get the track
        // object for trackId.
        val track = (field(field(plugin, "methodCallHandler")!!, "localTracks") as Map<*, *>)[trackId] as LocalVideoTrack
        val seen = mutableListOf<String>()
        track.track().addSink { f ->
            seen += "${(f.buffer as VideoFrame.TextureBuffer).type} ${f.buffer.width}x${f.buffer.height}"
        }
        var released = 0
        // Five 640x480 OES frames, with timestamps 33 ms apart (i * 33,000,000 ns).
        repeat(5) { i ->
            val camera = TextureBufferImpl(640, 480, VideoFrame.TextureBuffer.Type.OES, 1, Matrix(),
                Handler(Looper.myLooper()!!), YuvConverter()) { released++ }
            // The buffer starts with one reference; release drops the test's one, and the callback
            // counts buffers whose last reference is gone.
            VideoFrame(camera, 0, i * 33_000_000L).also { track.sink.onFrame(it) }.release()
        }
        // The set collapses frames that share type and size.
        println("sink got ${seen.size} frames: ${seen.toSet()}; camera buffers released: $released")
        println("face locked: " + ShadowLog.getLogsForTag("BeautyProcessor").any { "face=locked" in it.msg })
        beauty("getBeautyStatus")
        beauty("noSuchMethod")

        // Kept before destroy so its status can still be read when the plugin's field is printed
        // again.
        val processor = BeautyFilterPlugin.processor!!
        controller.pause().stop().destroy()
        println("destroyed: processor=${BeautyFilterPlugin.processor}, status=${processor.status}")
    }
}
