/*
 * Checks FaceTracker against a 100x50 RGBA frame whose faces are set through FaceDetector.inFront.
 * The tracker reports through two callbacks. The first gets a flag and four floats, which seen
 * stores as one list, and the second gets a mask bitmap or null, which masks stores. The tests
 * trace the reported centre and radii through rotation, how many empty detections pass before a
 * loss is reported, when a mask repeats, and what a buffer too small for the frame does.
 */
package com.telmebex.app.beauty

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetector
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceTrackerTest {
    private val seen = mutableListOf<List<Any>>()
    private val masks = mutableListOf<Bitmap?>()
    /**
     * 4 bytes a pixel: 100 * 50 * 4 = 20000 bytes.
     */
    private val buf = ByteBuffer.allocateDirect(100 * 50 * 4)
    private var t = tracker()

    /**
     * Each report becomes one list in seen, [flag, x, y, rx, ry]; every tracker starts with
     * makeupEnabled on.
     */
    private fun tracker() = FaceTracker({ d, x, y, rx, ry -> seen += listOf(d, x, y, rx, ry) },
        { m, _, _, _, _ -> masks += m }).apply { makeupEnabled = true }

    // A 100x50 frame; the lips are lines at upright rows y and y + 10.
    private fun face(y: Float = 10f) {
        FaceDetector.inFront = listOf(Face(Rect(20, 10, 60, 40), mapOf(
            FaceContour.UPPER_LIP_TOP to listOf(PointF(30f, y), PointF(70f, y)),
            FaceContour.LOWER_LIP_BOTTOM to listOf(PointF(30f, y + 10), PointF(70f, y + 10)))))
    }

    private fun detect(rot: Int = 0, b: ByteBuffer = buf) = t.detect(b, 100, 50, rot)

    /**
     * Index i + 1 skips the flag, so want holds x, y, rx and ry, each compared within 1e-4.
     */
    private fun check(vararg want: Float) =
        want.forEachIndexed { i, v -> assertEquals(v, seen.last()[i + 1] as Float, 1e-4f) }

    @Test
    fun detectReportsEllipseAndMask() {
        face()
        detect()
        // x .4 matches the middle of the face rect, (20 + 60) / 2 = 40 of a width of 100.
        check(.4f, .452f, .29f, .48f)
        // Upright rows 10..20 of 50 are raw rows 0.6..0.8 after the flip.
        assertTrue(Color.red(masks.single()!!.getPixel(144, 202)) > 200)
    }

    @Test
    fun rotationMapsBackToRawFrame() {
        face()
        // At 180 the centre flips on both axes, 1 - .4 = .6 and 1 - .452 = .548, with the radii
        // kept. At 90 and 270 the radii swap to .24 and .58 and the centres mirror each other:
        // .274 + .726 = 1 and .8 + .2 = 1.
        for ((rot, want) in listOf(90 to floatArrayOf(.274f, .8f, .24f, .58f),
            180 to floatArrayOf(.6f, .548f, .29f, .48f), 270 to floatArrayOf(.726f, .2f, .24f, .58f))) {
            // A new tracker for each rotation, so no state from the previous rotation carries
            // over.
            t = tracker()
            detect(rot)
            check(*want)
        }
    }

    @Test
    fun missHoldOfSix() {
        face()
        detect()
        FaceDetector.inFront = listOf()
        // Five empty detections after a hit report nothing.
        repeat(5) { detect() }
        assertEquals(1, seen.size)
        repeat(2) { detect() }
        // By the seventh miss one more report has come, with the flag false, and the mask callback
        // has been given null.
        assertEquals(listOf(2, false, 2), listOf(seen.size, seen.last()[0], masks.size))
        assertNull(masks.last())
        // The same face back, or makeup turned off and on, shows its mask again.
        face()
        detect()
        t.makeupEnabled = false
        // Toggling makeup lets the next detection send a mask again, although the face is
        // unchanged and its mask would otherwise be suppressed as near-identical.
        t.makeupEnabled = true
        detect()
        assertEquals(3, masks.count { it != null })
    }

    @Test
    fun nearIdenticalMaskSuppressed() {
        face()
        repeat(2) { detect() }
        // Two detections of one face give two reports but only one mask, since the second mask
        // would be nearly the same.
        assertEquals(listOf(2, 1), listOf(seen.size, masks.size))
        // Moving the lips down 10 rows changes the mask enough for it to be sent.
        face(20f)
        detect()
        assertEquals(2, masks.size)
    }

    @Test
    fun badBufferDisablesTracker() {
        face()
        // 4 bytes cannot hold the 20000 that a 100x50 frame needs; afterwards even the full buffer
        // gives no report, and the tracker is disabled and not busy.
        detect(b = ByteBuffer.allocateDirect(4))
        detect()
        assertEquals(listOf(true, false, 0), listOf(t.isDisabled, t.isBusy, seen.size))
    }
}
