/*
 * Feeds MakeupMaskRasterizer face contours as flat x, y arrays in 0..1 and reads pixels of the
 * 288-pixel-wide bitmap it returns. rgb turns each probe point into pixel coordinates and rounds
 * each channel, so one string shows which of red, green and blue each feature fills. The pair of
 * outer lip contours is required: without either one, rasterize returns null.
 */
package com.telmebex.app.beauty

import android.graphics.Color
import com.google.mlkit.vision.face.FaceContour.LEFT_CHEEK
import com.google.mlkit.vision.face.FaceContour.LEFT_EYEBROW_BOTTOM
import com.google.mlkit.vision.face.FaceContour.LEFT_EYEBROW_TOP
import com.google.mlkit.vision.face.FaceContour.LOWER_LIP_BOTTOM
import com.google.mlkit.vision.face.FaceContour.LOWER_LIP_TOP
import com.google.mlkit.vision.face.FaceContour.RIGHT_CHEEK
import com.google.mlkit.vision.face.FaceContour.RIGHT_EYEBROW_BOTTOM
import com.google.mlkit.vision.face.FaceContour.RIGHT_EYEBROW_TOP
import com.google.mlkit.vision.face.FaceContour.UPPER_LIP_BOTTOM
import com.google.mlkit.vision.face.FaceContour.UPPER_LIP_TOP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MakeupMaskRasterizerTest {
    // From x0 to x1 at height y, bent so that no two contours make rectangles (Skia blurs those its own way).
    private fun line(x0: Float, x1: Float, y: Float) = floatArrayOf(x0, y, (x0 + x1) / 2, y - .01f, x1, y)

    /**
     * An outer lip band from y .6 to .8 between x .3 and .7; line(.3f, .7f, .6f) gives the points
     * (.3, .6), (.5, .59) and (.7, .6).
     */
    private val lips = mapOf(UPPER_LIP_TOP to line(.3f, .7f, .6f), LOWER_LIP_BOTTOM to line(.3f, .7f, .8f))

    // Each pixel as "rgb" with every channel rounded to 0 or 1.
    private fun rgb(m: Map<Int, FloatArray>, vararg xy: Float): String {
        val b = MakeupMaskRasterizer().rasterize(m)!!
        assertEquals(288, b.width)
        return xy.toList().chunked(2).joinToString(" ") { (x, y) ->
            val c = b.getPixel((x * 288).toInt(), (y * 288).toInt())
            // "?" marks a channel between 1 and 200, so a probe that lands on a soft edge fails
            // the comparison instead of passing by rounding.
            listOf(Color.red(c), Color.green(c), Color.blue(c)).joinToString("") { if (it > 200) "1" else if (it == 0) "0" else "?" }
        }
    }

    @Test
    fun rasterizeFillsLipsRed() {
        // (.5, .7) lies in the lip band and is pure red; (.1, .1) is outside every contour and all
        // black.
        assertEquals("100 000", rgb(lips, .5f, .7f, .1f, .1f))
    }

    @Test
    fun lipsRequiredMouthEmptyAndChannels() {
        // The inner lips run from .65 to .75, each brow fills .2 to .3, and each cheek is a single
        // point.
        val all = lips + mapOf(UPPER_LIP_BOTTOM to line(.35f, .65f, .65f), LOWER_LIP_TOP to line(.35f, .65f, .75f),
            LEFT_EYEBROW_TOP to line(.2f, .4f, .2f), LEFT_EYEBROW_BOTTOM to line(.2f, .4f, .3f),
            RIGHT_EYEBROW_TOP to line(.6f, .8f, .2f), RIGHT_EYEBROW_BOTTOM to line(.6f, .8f, .3f),
            LEFT_CHEEK to floatArrayOf(.25f, .45f), RIGHT_CHEEK to floatArrayOf(.75f, .45f))
        assertNull(MakeupMaskRasterizer().rasterize(all - UPPER_LIP_TOP))
        assertNull(MakeupMaskRasterizer().rasterize(all - LOWER_LIP_BOTTOM))
        // (.5, .615) lies between the outer top .6 and the inner top .65, so it is red; (.5, .7)
        // lies inside the inner lips, so the mouth is empty; the brow probes at y .25 give blue,
        // and the cheek points give green.
        assertEquals("100 000 001 001 010 010",
            rgb(all, .5f, .615f, .5f, .7f, .3f, .25f, .7f, .25f, .25f, .45f, .75f, .45f))
    }
}
