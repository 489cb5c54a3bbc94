/*
 * Drives a BeautyVideoProcessor the way a WebRTC camera would. Each frame enters through the
 * VideoSource's capturer observer and goes to the processor set on that source, and whatever the
 * processor hands on reaches the track sink that collects it in out. Frames built by frame are OES
 * texture buffers whose release callback counts into freed, so a test can tell which side released
 * an input. SwitchableEgl lets a test change the EGL context handle between frames, and each
 * scenario then reads the processor's status string.
 */
package com.telmebex.app.beauty

import android.graphics.Matrix
import android.opengl.EGL14
import android.opengl.EGLContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.webrtc.JavaI420Buffer
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoFrame.TextureBuffer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

// Lets a test switch the current EGL context.
@Implements(EGL14::class)
class SwitchableEgl {
    companion object {
        /**
         * The handle that each eglGetCurrentContext call wraps in a new EGLContext; 3 and 4 are
         * the two contexts the init test switches between.
         */
        var handle = 3L

        @JvmStatic @Implementation
        fun eglGetCurrentContext(): EGLContext = ReflectionHelpers.callConstructor(EGLContext::class.java,
            ReflectionHelpers.ClassParameter.from(Long::class.java, handle))
    }
}

@RunWith(RobolectricTestRunner::class)
class BeautyVideoProcessorTest {
    private val out = mutableListOf<VideoFrame>()
    private val p = BeautyVideoProcessor(RuntimeEnvironment.getApplication())
    private val src = VideoSource().also { it.setVideoProcessor(p); VideoTrack("t", it).addSink { f -> out += f } }
    private var freed = 0

    /**
     * Defaults to a 64x48 OES buffer with texture id 1 whose release callback counts into freed;
     * passing w changes only the width, which the init test uses as a size change.
     */
    private fun frame(w: Int = 64, b: VideoFrame.Buffer = TextureBufferImpl(w, 48, TextureBuffer.Type.OES, 1,
        Matrix(), null, null) { freed++ }) = VideoFrame(b, 0, 0)

    private fun send(f: VideoFrame = frame()) = src.capturerObserver.onFrameCaptured(f)

    @Test
    fun noSinkLeavesFrameToCapturerAndBypassPassesThrough() {
        val dropped = frame()
        BeautyVideoProcessor(RuntimeEnvironment.getApplication()).onFrameCaptured(dropped)
        // The processor with no sink leaves the frame unreleased, so the caller still owns it and
        // its own release is the first to count.
        assertEquals(0, freed)
        dropped.release()
        assertEquals(1, freed)
        p.bypass = true
        val f = frame()
        send(f)
        assertSame(f, out.single())
        // freed is still 1 from the first frame: the bypassed frame reaches the sink as the same
        // object and is not released on the way.
        assertEquals(listOf(1, "off"), listOf(freed, p.status))
    }

    @Test
    fun i420FramesPassAndStatusAfter30() {
        val f = frame(b = JavaI420Buffer.allocate(2, 2))
        repeat(29) { send(f) }
        assertEquals("off", p.status)
        send(f)
        // The status changes on the 30th I420 frame, not before, while all 30 frames reach the
        // sink as the same object.
        assertEquals("no-texture-frames", p.status)
        assertEquals(List(30) { f }, out)
    }

    @Test
    @Config(shadows = [SwitchableEgl::class])
    fun failedInitPassesFramesUntilSizeOrContextChanges() {
        // A thread without a Looper makes Handler() throw during init.
        Thread {
            // Init is tried three times: on the first frame, when the width drops to 32, and when
            // the context handle moves to 4; the repeated 64-wide frame on context 3 makes no new
            // attempt.
            for ((w, ctx) in listOf(64 to 3L, 64 to 3L, 32 to 3L, 32 to 4L)) {
                SwitchableEgl.handle = ctx
                send(frame(w))
            }
        }.apply { start(); join() }
        assertEquals(3, ShadowLog.getLogsForTag("BeautyProcessor").count { "init path threw" in it.msg })
        assertEquals(List(4) { TextureBuffer.Type.OES }, out.map { (it.buffer as TextureBuffer).type })
        assertEquals("failed-init", p.status)
        // Back on the test's own thread, which Robolectric gives a Looper, the width change to 16
        // retries init, and this time the frame comes out as an RGB texture.
        send(frame(16))
        assertEquals(listOf(TextureBuffer.Type.RGB, "gles2"), listOf((out[4].buffer as TextureBuffer).type, p.status))
    }

    @Test
    fun allSlotsInFlightDropsFrame() {
        // This second sink retains every output, so each output frame stays in use after delivery.
        VideoTrack("u", src).addSink { it.retain() }
        repeat(7) { send() }
        // Six outputs from seven sends: with six outputs held, the seventh frame is dropped.
        assertEquals(6, out.size)
        // Freeing slot 3 makes it the only one to render into.
        out[3].release()
        send()
        // freed is 0: none of the input buffers, the dropped one included, has run its release
        // callback.
        assertEquals(listOf(7, 0), listOf(out.size, freed))
        // The eighth frame is rendered into the texture of output 3, the one that was released.
        assertEquals((out[3].buffer as TextureBuffer).textureId, (out[6].buffer as TextureBuffer).textureId)
    }
}
