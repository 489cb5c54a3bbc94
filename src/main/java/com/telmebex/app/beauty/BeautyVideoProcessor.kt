package com.telmebex.app.beauty

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.EGL14
import android.opengl.GLES20
import android.os.Handler
import android.util.Log
import org.webrtc.JavaI420Buffer
import org.webrtc.RendererCommon
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import org.webrtc.YuvConverter
import org.webrtc.YuvHelper
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

// Beauty pipeline: renders each captured texture frame through GlBeautyRenderer and
// forwards the result downstream, either as a texture frame or, when the texture
// plumbing is unavailable, as an I420 frame read back from the FBO.
// Frames are passed through untouched when processing is bypassed, unavailable or fails.
class BeautyVideoProcessor(private val context: Context) : VideoProcessor {

    companion object { private const val TAG = "BeautyProcessor" }

    private val renderer = GlBeautyRenderer(context)
    private val faceTracker = FaceTracker(
        { present: Boolean, cx: Float, cy: Float, rx: Float, ry: Float -> renderer.setFace(present, cx, cy, rx, ry) },
        { mask: Bitmap?, l: Float, t: Float, r: Float, b: Float -> renderer.queueMakeupMask(mask, l, t, r, b) }
    ).also { renderer.faceTracker = it }

    // Texture plumbing:
    //   captureHandler   — handler passed to emitted TextureBufferImpl frames.
    //   yuvConverter     — converter passed to emitted TextureBufferImpl frames.
    //   releaseCallbacks — one per output slot; frees the slot in inFlight when a buffer is released.
    // inFlight is a concurrent set because downstream releases frames on its own threads.
    private var captureHandler : Handler?                        = null
    private var yuvConverter   : YuvConverter?                   = null
    private var inFlight       : MutableSet<Int>                 = ConcurrentHashMap.newKeySet()
    /**
     * One callback per output slot, indexed by renderer.outputIdx, so a released buffer frees only
     * its own slot. Each callback holds the set it was made with, so a frame emitted before a
     * re-init frees nothing in the set that replaced it.
     */
    private var releaseCallbacks : Array<Runnable>               = Array(16) { i ->
        val set = inFlight; Runnable { set.remove(i) }
    }

    private var downstream: VideoSink? = null

    private var initialized = false
    @Volatile private var initFailed  = false
    private var initW       = 0
    private var initH       = 0
    private var initContext = 0L
    private var failedW       = 0
    private var failedH       = 0
    private var failedContext = 0L
    private var eglReinitCount  = 0
    private var i420Frames      = 0L
    private var renderCountLocal = 0L

    // Pass-through switch: skips all processing.
    @Volatile var bypass = false

    // Current pipeline state ("off", "failed-init", "no-texture-frames" or the renderer mode).
    @Volatile var status = "off"; private set

    // ── VideoProcessor callbacks ──────────────────────────────────────────────

    override fun onFrameCaptured(frame: VideoFrame) {
        val ds = downstream
        // With no sink the frame is dropped; the capturer that delivered it still owns it and
        // releases it.
        if (ds == null) return

        // Pass-through: skip all processing.
        if (bypass) { ds.onFrame(frame); return }

        val buffer = frame.buffer
        // If the capture path delivers I420 (software fallback), report the gap.
        if (buffer !is VideoFrame.TextureBuffer) {
            i420Frames++
            if (i420Frames == 30L) {
                status = "no-texture-frames"
                Log.w(TAG, "capture delivers non-texture (I420) frames — beauty cannot attach on this device")
            }
            ds.onFrame(frame); return
        }

        val glCtx = EGL14.eglGetCurrentContext()
        val ctxH  = glCtx.nativeHandle
        // Without a current EGL context no GL work is possible here, so the frame goes through
        // raw.
        if (ctxH == 0L) { ds.onFrame(frame); return }

        val w = buffer.width; val h = buffer.height

        // A failed init is remembered with its size and EGL context, so later frames in that same
        // setup pass through raw instead of retrying init every frame; a new size or context
        // allows another attempt.
        if (initFailed && w == failedW && h == failedH && ctxH == failedContext) { ds.onFrame(frame); return }
        if (!initialized || w != initW || h != initH || ctxH != initContext) {
            try {
                if (initialized) {
                    if (ctxH == initContext) {
                        Log.w(TAG, "resolution changed ${initW}x$initH -> ${w}x$h, re-initializing")
                        // Same context, so the renderer's GL objects can be freed directly before
                        // re-initializing at the new size.
                        renderer.release(); releaseTexturePlumbing()
                        rgbaBuf = null
                    } else {
                        // EGL context changed — forget stale GL names only.
                        Log.w(TAG, "EGL context changed (camera switch) #${++eglReinitCount} -- re-initializing in new context")
                        // The old names belong to the previous context, so they are dropped rather
                        // than deleted from the new one.
                        renderer.forgetGlState(); releaseTexturePlumbing()
                        rgbaBuf = null
                    }
                }
                initFailed = false
                if (!renderer.init(w, h)) {
                    // These values feed the check at the top, which passes frames through until
                    // width, height or context differs.
                    initFailed = true; failedW = w; failedH = h; failedContext = ctxH; initialized = false
                    status = "failed-init"; Log.e(TAG, "renderer init failed — passing raw frames through"); ds.onFrame(frame); return
                }
                initialized = true; initFailed = false; initW = w; initH = h; initContext = ctxH
                status = renderer.mode
                Log.d(TAG, "beauty pipeline live: mode=${renderer.mode}")
                // Handler() binds to the calling thread's Looper and throws when that thread has
                // none; the catch below then marks init as failed.
                captureHandler = Handler()
                yuvConverter   = YuvConverter()
                // After re-init every output slot starts out free.
                inFlight = ConcurrentHashMap.newKeySet()
                releaseCallbacks = Array(16) { i -> val set = inFlight; Runnable { set.remove(i) } }
            } catch (t: Throwable) {
                initFailed = true; failedW = w; failedH = h; failedContext = ctxH; initialized = false
                status = "failed-init"; Log.e(TAG, "init path threw — beauty disabled: ${t.message}", t); ds.onFrame(frame); return
            }
        }

        // Keep the frame alive while it is being rendered.
        frame.retain()
        try {
            var tStart = System.nanoTime()
            // render() returns the output texture id; -2 skips the frame, other negatives mean failure.
            val beautyTexId = renderer.render(buffer.textureId, inFlight, frame.rotation)
            if (beautyTexId == -2) return
            if (beautyTexId < 0) { ds.onFrame(frame); return }  // render failed — raw passthrough.

            val emitted = emitTextureFrame(beautyTexId, renderer.outputIdx, renderer.procW, renderer.procH, frame)
            val total = (System.nanoTime() - tStart) / 1e6
            // Post-increment logs on frames 0, 60, 120 and so on.
            if (renderCountLocal++ % 60 == 0L)
                Log.d(TAG, "frame proc time = ${"%.1f".format(total)} ms (mode=${renderer.mode} face=${if (renderer.hasFaceLock()) "locked" else "none"})")
            if (!emitted) emitCpuFrame(w, h, frame)  // texture plumbing unavailable — CPU-read fallback.
        } catch (e: Exception) {
            Log.e(TAG, "processing failed: ${e.message}", e); ds.onFrame(frame)
        } finally {
            // Balances the retain above on every path, including the -2 skip, where nothing is
            // forwarded and the frame is dropped.
            frame.release()
        }
    }

    override fun setSink(sink: VideoSink?) { downstream = sink }
    override fun onCapturerStarted(success: Boolean) { Log.d(TAG, "onCapturerStarted: $success") }
    override fun onCapturerStopped() { Log.d(TAG, "onCapturerStopped") }

    // ── TEXTURE emit ──────────────────────────────────────────────────────────

    // Cached texture transform: vertical flip (y' = 1 - y).
    private val cachedTransform: Matrix by lazy {
        // Column-major layout: the second column scales y by -1 and the last adds 1, so y = 0.25
        // maps to 0.75.
        RendererCommon.convertMatrixToAndroidGraphicsMatrix(
            floatArrayOf(
                1f, 0f, 0f, 0f,
                0f, -1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 1f, 0f, 1f
            )
        )
    }

    // Emit the beauty result as an RGB texture VideoFrame.
    // Returns false (→ CPU-read fallback) when the texture plumbing is not set up.
    private fun emitTextureFrame(texId: Int, texIdx: Int, w: Int, h: Int, srcFrame: VideoFrame): Boolean {
        val handler = captureHandler ?: return false
        val converter = yuvConverter ?: return false
        // The slot stays in inFlight from here until downstream releases its buffer, which runs
        // releaseCallbacks[texIdx]; texIdx must be 0..15 to index that array.
        inFlight.add(texIdx)
        val tb = TextureBufferImpl(w, h, VideoFrame.TextureBuffer.Type.RGB,
                                   texId, cachedTransform, handler,
                                   converter, releaseCallbacks[texIdx])
        val vf = VideoFrame(tb, srcFrame.rotation, srcFrame.timestampNs)
        downstream?.onFrame(vf)
        // Drops this method's reference; a sink that keeps the frame must retain it itself.
        vf.release()
        return true
    }

    // Emit the beauty frame as a CPU I420 VideoFrame by reading back the FBO pixels.
    // Falls back to the source frame if the readback fails.
    private fun emitCpuFrame(w: Int, h: Int, srcFrame: VideoFrame) {
        val ds = downstream ?: return
        val px = readFboPixels(w, h) ?: run { ds.onFrame(srcFrame); return }
        val i420 = JavaI420Buffer.allocate(w, h)
        // glReadPixels rows are bottom-up; a negative height flips during the ABGR→I420 conversion.
        YuvHelper.ABGRToI420(
            px, w * 4,
            i420.dataY, i420.strideY,
            i420.dataU, i420.strideU,
            i420.dataV, i420.strideV,
            w, -h,
        )
        val out = VideoFrame(i420, srcFrame.rotation, srcFrame.timestampNs)
        ds.onFrame(out)
        out.release()
    }

    private var rgbaBuf: ByteBuffer? = null
    private fun readFboPixels(w: Int, h: Int): ByteBuffer? = try {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderer.fboId)
        // RGBA takes 4 bytes per pixel, so 1280x720 needs 3,686,400 bytes.
        val n = w * h * 4
        // The buffer is reused and reallocated only when it is too small for the current size.
        val buf = rgbaBuf.let { if (it == null || it.capacity() < n) ByteBuffer.allocateDirect(n).also { b -> rgbaBuf = b } else it }
        buf.rewind()
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
        buf.rewind()
        // Restores the default framebuffer so later GL calls do not draw into the FBO.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        buf
    } catch (e: Exception) { Log.e(TAG, "readFboPixels failed: ${e.message}"); null }

    private fun releaseTexturePlumbing() {
        yuvConverter?.release()
        yuvConverter   = null
        captureHandler = null
        inFlight.clear()
    }

    // ── Public API ────────────────────────────────────────────────────────────

    fun release() {
        renderer.release()
        releaseTexturePlumbing()
        faceTracker.release()
        rgbaBuf = null
        initialized = false
        status = "off"
    }

    fun setLut(name: String?) { renderer.queueLut(name) }

    // Configure makeup params and enable face tracking only while some makeup is visible.
    fun setMakeup(lipR: Float, lipG: Float, lipB: Float, lipInt: Float,
                  blushR: Float, blushG: Float, blushB: Float, blushInt: Float,
                  browInt: Float) {
        renderer.setMakeupParams(lipR, lipG, lipB, lipInt, blushR, blushG, blushB, blushInt, browInt)
        // Intensities at or below 0.001 count as off, so tracking stops once all makeup is
        // effectively invisible.
        faceTracker.makeupEnabled = lipInt > 0.001f || blushInt > 0.001f || browInt > 0.001f
        // Clears any queued mask so no stale makeup stays drawn after tracking stops.
        if (!faceTracker.makeupEnabled) renderer.queueMakeupMask(null)
    }

    fun setExtras(whiten: Float, vibrance: Float, temp: Float, tint: Float,
                  sharpen: Float, temporal: Float, lutIntensity: Float,
                  globalTone: Float, blemish: Float) {
        renderer.whiten       = whiten
        renderer.vibrance     = vibrance
        renderer.temp         = temp
        renderer.tint         = tint
        renderer.sharpen      = sharpen
        renderer.temporal     = temporal
        renderer.lutIntensity = lutIntensity
        renderer.globalTone   = globalTone
        renderer.blemish      = blemish
    }

    fun setParams(smooth: Float, bright: Float, red: Float) {
        renderer.smoothness = smooth
        renderer.brightness = bright
        renderer.redness    = red
    }
}
