package com.telmebex.app.beauty

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.nio.ByteBuffer
import kotlin.math.abs

/**
 * Detects face(s) each frame via ML Kit and beauty contours (eyebrows / mouth / cheeks)
 * for the makeup overlay.
 *
 * isBusy/skip-if-busy bounds CPU (drop frames, never queue); SMOOTH kills box jitter.
 */
class FaceTracker(
    // Detected flag plus the smoothed ellipse center (cx, cy) and radii (rx, ry), raw-frame normalized.
    private val onFace: (detected: Boolean, cx: Float, cy: Float, rx: Float, ry: Float) -> Unit,
    private val onMakeupMask: ((Bitmap?, Float, Float, Float, Float) -> Unit)? = null,
) {
    companion object {
        private const val TAG = "FaceTracker"
        private const val SMOOTH = 0.35f   // ellipse EMA factor (calm but responsive)
        private const val MISS_HOLD = 6    // consecutive misses before dropping overlay
        private const val MARGIN_X = 1.45f // ellipse expansion over raw half-width
        private const val MARGIN_Y = 1.60f // ellipse expansion over raw half-height
        private const val CENTER_DOWN = 0.08f // shift center toward chin
        private const val PT_SMOOTH = 0.45f // per-point contour EMA factor
        private const val FLIP_Y = true // flip frame rows vertically before detection

        // Contour types pulled into the makeup mask (dense polylines).
        private val MAKEUP_CONTOURS = intArrayOf(
            FaceContour.FACE,
            FaceContour.UPPER_LIP_TOP,
            FaceContour.UPPER_LIP_BOTTOM,
            FaceContour.LOWER_LIP_TOP,
            FaceContour.LOWER_LIP_BOTTOM,
            FaceContour.LEFT_EYEBROW_TOP,
            FaceContour.LEFT_EYEBROW_BOTTOM,
            FaceContour.RIGHT_EYEBROW_TOP,
            FaceContour.RIGHT_EYEBROW_BOTTOM,
            FaceContour.LEFT_CHEEK,
            FaceContour.RIGHT_CHEEK,
        )
    }

    private val detector: FaceDetector by lazy { createDetector() }
    @Volatile var isBusy = false
        private set
    @Volatile var isDisabled = false // permanent: set once on detect failure
        private set
    private var cx = 0.5f; private var cy = 0.45f; private var rx = 0.3f; private var ry = 0.4f
    private var hasFace = false; private var missCount = 0
    private var maskEmits = 0L

    // contour type -> flat raw-frame [x, y] interleaved points from the previous frame, for the EMA.
    private val prevPts = HashMap<Int, FloatArray>()
    private val rasterizer = MakeupMaskRasterizer()
    // Last emitted lip (contour 8) point set; dup-suppresses near-identical masks.
    private var lastEmittedLips: FloatArray? = null

    /**
     * CONTOUR = dense polylines for the makeup mask; FAST mode with landmarks and
     * classification off keeps it light.
     */
    private fun createDetector(): FaceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            .setMinFaceSize(0.15f)
            .build()
    )

    /** Run on the latest RGBA frame (w x h, raw sensor orientation
     *  = AR-space). Drops the frame if a detection is still in flight. */
    fun detect(rgba: ByteBuffer, w: Int, h: Int, rotationDegrees: Int) {
        // A frame that arrives while a detection is in flight is dropped, not queued. isBusy is
        // cleared only by the complete listener or by the catch below.
        if (isDisabled || isBusy) return
        isBusy = true
        var bmp: Bitmap? = null; var upright: Bitmap? = null
        try {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // Rewind so the copy starts at byte 0. The buffer must hold at least w*h*4 bytes, or
            // the copy throws and the catch disables the tracker.
            rgba.rewind(); bmp.copyPixelsFromBuffer(rgba)
            // Flip frame rows vertically, then bake the rotation in.
            val flip = Matrix().apply {
                if (FLIP_Y) postScale(1f, -1f)
                if (rotationDegrees != 0) postRotate(rotationDegrees.toFloat())
            }
            // Upright input for the detector.
            upright = Bitmap.createBitmap(bmp, 0, 0, w, h, flip, true)
            val uw = upright.width.toFloat(); val uh = upright.height.toFloat()
            // Rotation 0 because the flip and the rotation are already baked into the pixels.
            detector.process(InputImage.fromBitmap(upright, 0))
                .addOnSuccessListener { faces ->
                    val face = faces.maxByOrNull {
                        it.boundingBox.width() * it.boundingBox.height()  // primary face
                    }
                    if (face == null) {
                        // The overlay survives up to 5 consecutive misses and is hidden on the
                        // 6th. The hide fires once, because hasFace goes false.
                        if (++missCount >= MISS_HOLD && hasFace) {
                            // Clearing prevPts and hasFace makes the next face snap to fresh
                            // contours and a fresh ellipse instead of blending with stale ones;
                            // clearing lastEmittedLips lets its first mask show again.
                            hasFace = false; prevPts.clear(); lastEmittedLips = null; onFace(false, cx, cy, rx, ry)
                            onMakeupMask?.invoke(null, cx, cy, rx, ry)  // moved away: hide mask
                        }
                        return@addOnSuccessListener
                    }
                    missCount = 0
                    // The ellipse is updated first so that the mask emitted below carries this
                    // frame's ellipse.
                    updateEllipse(face.boundingBox, uw, uh, rotationDegrees)   // smoothed ellipse
                    if (makeupEnabled && onMakeupMask != null) {
                        // A mask failure is only logged. The ellipse update and the tracker stay
                        // live.
                        runCatching {
                            emitMakeupMask(face, uw, uh, rotationDegrees)
                        }.onFailure { Log.w(TAG, "makeup mask failed: ${it.message}") }
                    }
                }
                .addOnFailureListener { e -> Log.w(TAG, "detection failed: ${e.message}") } // keep prior position
                .addOnCompleteListener {
                    // Recycling waits until here because the detector reads upright while the task
                    // runs.
                    isBusy = false  // release slot for next frame
                    runCatching { upright?.recycle(); bmp?.recycle() }
                }
        } catch (e: Throwable) {
            // Any throw while building the input disables the tracker for good. isBusy is reset,
            // but every later detect call returns at once.
            Log.e(TAG, "tracker disabled: ${e.message}", e); isDisabled = true; isBusy = false
            runCatching { bmp?.recycle(); upright?.recycle() }
        }
    }

    /**
     * Build the makeup mask from smoothed contours and hand it to `onMakeupMask`
     * together with the current ellipse.
     */
    private fun emitMakeupMask(face: Face, uw: Float, uh: Float, rotationDegrees: Int) {
        val fresh = HashMap<Int, FloatArray>()
        // Map every contour point to raw-frame normalized coords, then smooth per point.
        for (type in MAKEUP_CONTOURS) {
            val pts = face.getContour(type)?.points ?: continue   // missing -> skip, not crash
            if (pts.isEmpty()) continue
            val upright = FloatArray(pts.size * 2)
            for (i in pts.indices) {
                // back-rotate upright -> raw frame
                val r = mapToRaw(pts[i].x / uw, pts[i].y / uh, rotationDegrees)
                upright[2 * i] = r[0]; upright[2 * i + 1] = r[1]
            }
            // 2-frame EMA; bigger jump (real motion) -> less smoothing for responsive tracking.
            val prev = prevPts[type]
            // A change in point count starts that contour fresh, without blending.
            if (prev != null && prev.size == upright.size) {
                var d = 0f
                for (i in upright.indices) d += abs(upright[i] - prev[i])
                // A mean absolute change per coordinate above 0.006 counts as real motion (a =
                // 0.9); otherwise a = 0.45. Example: prev 0.50, new 0.52, a = 0.45 gives 0.509.
                val a = if (d / upright.size > 0.006f) 0.9f else PT_SMOOTH
                for (i in upright.indices)
                    upright[i] = prev[i] + a * (upright[i] - prev[i])
            }
            // The smoothed array is stored, so the smoothing compounds over frames.
            prevPts[type] = upright
            fresh[type] = upright
        }
        // Skip re-emit when the lip shape barely changed (quasi-static).
        val lips = fresh[FaceContour.UPPER_LIP_TOP]
        // Only the upper-lip-top contour is compared, so brow or cheek movement alone produces no
        // new mask. prevPts is already updated even when the emit is skipped.
        val last = lastEmittedLips
        if (lips != null && last != null && last.size == lips.size) {
            var d = 0f
            for (i in lips.indices) d += abs(lips[i] - last[i])
            // Example: a summed change of 0.05 over 40 coordinates averages 0.00125, which
            // suppresses the emit.
            if (d / lips.size < 0.0025f) return // same shape: suppress re-post
        }
        val mask = rasterizer.rasterize(fresh)
        if (mask == null) {
            // Both outer lip contours are required; incomplete -> no mask.
            Log.w(TAG, "makeup: contours incomplete (got ${fresh.keys.size}) — no mask this cycle")
            return
        }
        // The copy keeps this reference independent of the array held in prevPts.
        lastEmittedLips = lips?.copyOf()
        // Post-increment means the log fires on the 1st, 9th, 17th emit and prints #1, #9, #17.
        if (maskEmits++ % 8L == 0L)
            Log.d(TAG, "makeup mask emitted #$maskEmits (${fresh.keys.size} contours)")
        // Pass the current ellipse along with the mask.
        onMakeupMask?.invoke(mask, cx, cy, rx, ry)
    }

    /** Upright normalized (nx,ny) -> raw-frame (x,y), undoing the rotation and vertical flip.
     *  Needed so EMA runs in one consistent space across orientation changes. */
    private fun mapToRaw(nx: Float, ny: Float, rot: Int): FloatArray = when (rot) {
        // Example at 90: upright (0.2, 0.7) maps to raw (0.7, 0.2). Any rotation other than 90,
        // 180 or 270 takes the last branch, which only undoes the flip.
        90   -> floatArrayOf(ny, nx)
        270  -> floatArrayOf(1f - ny, 1f - nx)
        180  -> floatArrayOf(1f - nx, ny)
        else -> floatArrayOf(nx, 1f - ny)
    }

    /** Normalize box center/half-extents to raw-frame via the rotation's linear map, EMA
     *  center/rx/ry (kills jitter), report. */
    private fun updateEllipse(box: Rect, uw: Float, uh: Float, rot: Int) {
        val ux = box.exactCenterX() / uw
        // Example: a box 200 px tall moves the center 16 px down in upright space before
        // normalizing.
        val uy = (box.exactCenterY() + box.height() * CENTER_DOWN) / uh // shift center toward chin
        // Example: a box 200 px wide in a 480-wide upright frame gives 100 * 1.45 / 480 ≈ 0.302.
        val rwU = (box.width() * 0.5f * MARGIN_X) / uw            // widened half-width
        val rhU = (box.height() * 0.5f * MARGIN_Y) / uh    // enlarged half-height
        val pt = mapToRaw(ux, uy, rot)
        val swap = (rot == 90 || rot == 270)                       // W/H exchange roles
        val rw = if (swap) rhU else rwU                            // half-width  along raw-x
        val rh = if (swap) rwU else rhU                            // half-height along raw-y
        // The first detection after a loss snaps to the box with no EMA.
        if (!hasFace) { cx = pt[0]; cy = pt[1]; rx = rw; ry = rh }
        else {
            // Manhattan distance in normalized units. The same factor drives the radii, so a jump
            // also resizes quickly.
            val move = abs(pt[0] - cx) + abs(pt[1] - cy)
            val a = if (move > 0.025f) 0.85f else SMOOTH   // real motion -> follow fast;
            cx += a * (pt[0] - cx); cy += a * (pt[1] - cy) //   micro-jitter -> stay calm
            rx += a * (rw - rx); ry += a * (rh - ry)
        }
        hasFace = true
        onFace(true, cx, cy, rx, ry)
    }

    /**
     * Volatile because it is read inside the detection callback and may be set from another
     * thread. Turning it off hides the mask, so the last emitted lips are forgotten and the
     * first mask after turning it on again is not suppressed as unchanged.
     */
    @Volatile var makeupEnabled = false   // off by default
        set(value) { if (!value) lastEmittedLips = null; field = value }

    /**
     * Touching the lazy detector here creates a client if detect never ran, then closes it.
     */
    fun release() { runCatching { detector.close() } }

}
