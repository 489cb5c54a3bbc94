/*
 * Robolectric tests that start MainActivity, call the beauty filter plugin over its method channel
 * and check, through private fields read by reflection, that each call reaches the shared
 * processor and its renderer. Local video tracks come from flutter_webrtc's getUserMedia on the
 * same engine, backed by camera 0, whose advertised frame-rate ranges the tests change. The range
 * that setMinFps chose is read back from the last CameraFpsController log line.
 */
package com.telmebex.app.beauty

import android.content.Context
import android.graphics.Matrix
import android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES as FPS
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Range
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.LocalVideoTrack
import com.telmebex.app.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.webrtc.Camera2Capturer
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoFrame.TextureBuffer
import org.webrtc.VideoSource

/**
 * A subclass, so the capturer is no longer exactly Camera2Capturer, which setMinFps refuses.
 */
private class OtherCapturer(c: Context) : Camera2Capturer(c, "0")

/**
 * Looks only at fields declared by the runtime class itself, not at those of its superclasses.
 */
private fun fld(o: Any, n: String) = o.javaClass.getDeclaredField(n).apply { isAccessible = true }

@RunWith(RobolectricTestRunner::class)
class BeautyFilterPluginTest {
    private val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
    /**
     * Lazy, so the activity starts at a test's first use, with camera 0 registered on the
     * characteristics the tests change.
     */
    private val c by lazy {
        Robolectric.buildActivity(MainActivity::class.java).setup().also {
            shadowOf(it.get().application.getSystemService(CameraManager::class.java)).addCamera("0", ch)
        }
    }
    private val p get() = BeautyFilterPlugin.processor!!
    private val r get() = fld(p, "renderer")[p] as GlBeautyRenderer
    private val log get() = ShadowLog.getLogsForTag("CameraFpsController").last().msg

    /**
     * res stays "NI" when the handler answers notImplemented, and an error leaves its code; the
     * value is read as soon as invokeMethod returns.
     */
    private fun call(m: String, vararg a: Pair<String, Any>, ch: String = "com.telmebex.beauty_filter"): Any? {
        var res: Any? = "NI"
        MethodChannel(c.get().flutterEngine.dartExecutor, ch).invokeMethod(m, mapOf(*a), object : MethodChannel.Result {
            override fun success(x: Any?) { res = x }
            override fun error(e: String, s: String?, d: Any?) { res = e }
            override fun notImplemented() {}
        })
        return res
    }

    /**
     * flutter_webrtc's own map of local tracks, reached through its method-call handler so tests
     * can look up or rearrange tracks.
     */
    private fun tracks(): MutableMap<Any, Any> {
        val w = c.get().flutterEngine.plugins.get(FlutterWebRTCPlugin::class.java)
        val h = fld(w, "methodCallHandler")[w]
        @Suppress("UNCHECKED_CAST") return fld(h, "localTracks")[h] as MutableMap<Any, Any>
    }

    /**
     * getUserMedia answers only after the main looper runs; the track is then found by the id of
     * the first video track in the answer.
     */
    private fun track(): LocalVideoTrack {
        val m = call("getUserMedia", "constraints" to mapOf("video" to true), ch = "FlutterWebRTC.Method")
        shadowOf(Looper.getMainLooper()).idle()
        return tracks()[(((m as Map<*, *>)["videoTracks"] as List<*>)[0] as Map<*, *>)["id"]!!] as LocalVideoTrack
    }

    // Engines share the processor, so each test's engine goes before the next test starts one.
    @After
    fun destroy() { if (!c.get().isDestroyed) c.pause().stop().destroy() }

    /**
     * Takes the first field declared by the sink's class as the track's VideoSource.
     */
    private fun src(t: LocalVideoTrack) = t.sink.javaClass.declaredFields[0].apply { isAccessible = true }[t.sink] as VideoSource

    @Test
    fun attachFramesStatusAndDetach() {
        val t = track()
        val proc = p
        assertEquals("off", call("getBeautyStatus"))
        assertEquals(true, call("attachProcessor"))
        val out = mutableListOf<VideoFrame>()
        t.track().addSink { out += it }
        var freed = 0
        // A 64x48 OES frame with rotation 90 and timestamp 7; freed counts its buffer's release
        // callbacks, and a value of 1 after the test's own release shows that nothing holds the
        // buffer any longer.
        VideoFrame(TextureBufferImpl(64, 48, TextureBuffer.Type.OES, 1, Matrix(), null, null) { freed++ }, 90, 7)
            .also { t.sink.onFrame(it) }.release()
        val o = out.single()
        assertEquals(listOf(TextureBuffer.Type.RGB, 64, 48, 90, 7L, 1),
            listOf((o.buffer as TextureBuffer).type, o.buffer.width, o.buffer.height, o.rotation, o.timestampNs, freed))
        // The status reads gles2 once a frame has passed through the attached processor.
        assertEquals("gles2", call("getBeautyStatus"))
        c.pause().stop().destroy()
        // Destroying the engine clears the static processor and switches its status off, and the
        // channel no longer answers the status call.
        assertNull(BeautyFilterPlugin.processor)
        assertEquals(listOf("off", "NI"), listOf(proc.status, call("getBeautyStatus")))
    }

    @Test
    fun attachByTrackIdAndDirect() {
        val t = track()
        assertEquals(true, call("attachProcessorByTrackId", "trackId" to t.track().id()))
        val s = VideoSource()
        BeautyFilterPlugin.attachDirect(s)
        // Both routes set the same static processor on their source.
        assertEquals(listOf(p, p), listOf(src(t), s).map { fld(it, "processor")[it] })
    }

    @Test
    fun settersReachRendererAndUnknownIsNotImplemented() {
        assertEquals(listOf(null, null, null, null, null, "NI"), listOf(
            call("setEnabled", "enabled" to false),
            call("setBeautyParams", "smoothness" to .6, "brightness" to .2, "redness" to .3),
            call("setMakeup", "lipColor" to listOf(.9, .1, .2), "lipIntensity" to .8),
            call("setBeautyExtras", "whiten" to .2, "sharpen" to .9),
            call("setLut", "lutName" to "mono"),
            call("noSuchMethod")))
        // setEnabled false means bypass, the doubles arrive as floats, and giving a lip colour
        // turns makeup on.
        assertEquals(listOf(true, .6f, .2f, .3f, .2f, .9f, true, "mono"), listOf(p.bypass, r.smoothness, r.brightness,
            r.redness, r.whiten, r.sharpen, r.faceTracker!!.makeupEnabled, (fld(r, "lutQ")[r] as AtomicReference<*>).get()))
        // mk starts with the lip colour's RGB values, followed by the lip intensity.
        assertEquals(listOf(.9f, .1f, .2f, .8f), (fld(r, "mk")[r] as FloatArray).take(4))
        // setMakeup with no lip colour turns makeup off.
        call("setMakeup")
        assertEquals(false, r.faceTracker!!.makeupEnabled)
    }

    @Test
    fun setMinFpsSendsRequest() {
        val t = track()
        shadowOf(ch).set(FPS, arrayOf(Range(15, 30), Range(30, 30), Range(7, 60)))
        assertEquals(true, call("setMinFps", "trackId" to t.track().id(), "minFps" to 24))
        // Of the three advertised ranges, a minimum of 24 selects [30, 30], and the log line names
        // format max 30.
        assertEquals("setMinFps applied: requested>=24, chosen=[30, 30] (formatMax=30)", log)
    }

    @Test
    fun argumentRules() {
        val id = track().track().id()
        call("setEnabled", "enabled" to false)
        // A missing enabled key means enabled, so bypass ends up false.
        call("setEnabled")
        call("setBeautyParams", "redness" to .7)
        // Parameters left out of a call go back to defaults instead of keeping earlier values:
        // redness, set to .7 before, reads .1 after this call; integer 1 is taken as 1.0.
        call("setBeautyParams", "smoothness" to 1, "brightness" to .5)
        // A lip colour of only two values leaves the default colour, a missing intensity reads 0,
        // and the first three blush values land at indices 4 to 6.
        call("setMakeup", "lipColor" to listOf(.9, .1), "blushColor" to listOf(.1, .2, .3, .4))
        assertEquals(listOf(false, 1f, .5f, .1f), listOf(p.bypass, r.smoothness, r.brightness, r.redness))
        assertEquals(listOf(.8f, .16f, .26f, 0f, .1f, .2f, .3f), (fld(r, "mk")[r] as FloatArray).take(7))
        val lut = fld(r, "lutQ")[r] as AtomicReference<*>
        call("setLut", "lutName" to "mono")
        call("setLut", "lutName" to "none")
        assertEquals("", lut.get())
        call("setLut", "lutName" to "mono")
        // Both "none" and a missing name clear the LUT to an empty string.
        call("setLut")
        assertEquals("", lut.get())
        // Without a trackId, both attach and setMinFps answer false.
        assertEquals(listOf(false, false), listOf(call("attachProcessorByTrackId"), call("setMinFps", "minFps" to 24)))
        // 29.97 is cut to 29, and a missing minFps means 24.
        call("setMinFps", "trackId" to id, "minFps" to 29.97)
        assertTrue("requested>=29," in log)
        call("setMinFps", "trackId" to id)
        assertTrue("requested>=24," in log)
    }

    @Test
    fun attachOrderKeyThenWrappedIdThenEvery() {
        val (a, b, d) = List(3) { track() }
        // The map is rebuilt so b's track id points to track a, while b and d sit under keys that
        // are not their ids.
        tracks().apply { clear(); put(b.track().id(), a); put("b", b); put("d", d) }
        val ss = listOf(a, b, d).map { src(it) }
        // b's id is a key, so track a is attached; d's id matches only the wrapped track's id, so
        // d is attached; x matches nothing, so every track is attached.
        for ((id, want) in listOf(b.track().id() to "100", d.track().id() to "001", "x" to "111")) {
            ss.forEach { fld(it, "processor")[it] = null }
            assertEquals(true, call("attachProcessorByTrackId", "trackId" to id))
            assertEquals(want, ss.joinToString("") { if (fld(it, "processor")[it] == p) "1" else "0" })
        }
    }

    @Test
    fun fpsRangeChoice() {
        val t = track()
        // Sets the camera's advertised ranges, requests a minimum and returns the range named in
        // the log.
        fun pick(min: Int, vararg rs: Range<Int>): String {
            shadowOf(ch).set(FPS, arrayOf(*rs))
            call("setMinFps", "trackId" to t.track().id(), "minFps" to min)
            return log.substringAfter("chosen=").substringBefore(" (")
        }
        assertEquals("[26, 29]", pick(24, Range(40, 40), Range(15, 15), Range(24, 30), Range(25, 28), Range(26, 29)))
        assertEquals("[24, 26]", pick(24, Range(24, 26), Range(25, 30)))
        assertEquals("[15, 30]", pick(24, Range(10, 10), Range(15, 30)))
        assertEquals("[30, 60]", pick(24, Range(30, 60)))
        // With no ranges advertised, the choice runs from the requested minimum to 30, and a
        // minimum of 60 comes out as [30, 30].
        assertEquals("[20, 30]", pick(20))
        assertEquals("[30, 30]", pick(60))
        // Swapping the track's capturer for a subclass makes setMinFps answer false.
        fld(t, "capturer")[t] = OtherCapturer(c.get())
        assertEquals(false, call("setMinFps", "trackId" to t.track().id()))
        assertTrue("not Camera2Capturer" in log)
    }
}
