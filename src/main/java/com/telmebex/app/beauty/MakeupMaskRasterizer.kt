package com.telmebex.app.beauty

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import com.google.mlkit.vision.face.FaceContour

/**
 * Rasterizes ML Kit contour polylines into a w x h ARGB atlas shared by all products:
 * R = lipstick, B = brow, G = blush.
 */
class MakeupMaskRasterizer(private val w: Int = 288, private val h: Int = 288) {

    // Each feature draws in its own color channel. Blur softens jagged edges.
    private val lipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED; style = Paint.Style.FILL
        // The blur radius scales with atlas width: 288 * 0.010 = 2.88 px for lips and 5.76 px for
        // brows.
        maskFilter = BlurMaskFilter(w * 0.010f, BlurMaskFilter.Blur.NORMAL)
    }
    private val browPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLUE; style = Paint.Style.FILL    // B = brow
        maskFilter = BlurMaskFilter(w * 0.020f, BlurMaskFilter.Blur.NORMAL)
    }
    // Radial gradient per cheek (solid at center -> transparent at radius, in G). Shader set per draw.
    private val blushPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // One loop: first contour forward + second contour reversed = closed polygon.
    private fun addLoop(p: Path, fwd: FloatArray, rev: FloatArray) {
        // Each contour needs at least two points; otherwise the path is left unchanged. An odd
        // trailing value is ignored.
        if (fwd.size < 4 || rev.size < 4) return
        p.moveTo(fwd[0] * w, fwd[1] * h)
        for (i in 1 until fwd.size / 2) { val o = i * 2; p.lineTo(fwd[o] * w, fwd[o + 1] * h) }
        // Walking the second contour backward joins its end to the first contour's end, so the
        // outline does not cross itself.
        var i = rev.size / 2 - 1
        while (i >= 0) { val o = i * 2; p.lineTo(rev[o] * w, rev[o + 1] * h); i-- }
        p.close()
    }

    /** Adaptive blush radius ~16% of face-oval horizontal span, clamped to the atlas
     *  so it grows/shrinks with the face toward the camera. Atlas-px. */
    private fun blushRadiusPx(faceOval: FloatArray?): Float {
        // A missing oval, or one under 4 points, falls back to 10% of width: 28.8 px at 288.
        if (faceOval == null || faceOval.size < 8) return w * 0.10f
        // Bounds start inverted so the first point sets both. Only x is read.
        var minX = 1f; var maxX = 0f
        for (i in 0 until faceOval.size / 2) {
            val x = faceOval[i * 2]; if (x < minX) minX = x; if (x > maxX) maxX = x
        }
        // Example: a span of 0.5 gives 0.08 * 288 = 23.04 px, within the 14.4..72 px clamp.
        return (((maxX - minX) * 0.16f) * w).coerceIn(w * 0.05f, w * 0.25f)
    }

    // Solid at center -> transparent by radius, centered on the cheek contour's 1st point, G channel.
    private fun drawBlush(cv: Canvas, cheek: FloatArray?, radiusPx: Float) {
        if (cheek == null || cheek.size < 2) return
        // Only the first cheek point is used as the center.
        val cx = cheek[0] * w; val cy = cheek[1] * h
        blushPaint.shader = RadialGradient(
            cx, cy, radiusPx, Color.GREEN, Color.TRANSPARENT, Shader.TileMode.CLAMP
        )
        // The circle radius equals the gradient radius, so the color fades to transparent exactly
        // at the edge.
        cv.drawCircle(cx, cy, radiusPx, blushPaint)
    }

    /** Fills the band between an eyebrow's top and bottom contours. */
    private fun drawBrow(cv: Canvas, top: FloatArray?, bottom: FloatArray?) {
        if (top == null || bottom == null) return
        val p = Path(); addLoop(p, top, bottom); cv.drawPath(p, browPaint)
    }

    /** Rasterize keyed contours into the atlas, or null if either outer lip contour is missing.
     *  `contours` maps contour-type -> normalized interleaved [x, y] points. */
    fun rasterize(contours: Map<Int, FloatArray>): Bitmap? {
        // Both outer lips are required. Returning here comes before any bitmap is allocated.
        val upLip = contours[FaceContour.UPPER_LIP_TOP] ?: return null
        val lowLip = contours[FaceContour.LOWER_LIP_BOTTOM] ?: return null
        // Inner (mouth-opening) contours; optional.
        val upIn = contours[FaceContour.UPPER_LIP_BOTTOM]
        val lowIn = contours[FaceContour.LOWER_LIP_TOP]
        // A new bitmap is made on each call and this class never recycles it, so the receiver owns
        // it.
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(out)
        // R = lipstick; even-odd fill leaves the mouth opening empty.
        val p = Path().apply { fillType = Path.FillType.EVEN_ODD }
        // The inner loop is added only when both inner contours exist; otherwise the mouth is
        // filled solid.
        addLoop(p, upLip, lowLip); if (upIn != null && lowIn != null) addLoop(p, upIn, lowIn)
        cv.drawPath(p, lipPaint)                                       // outer+inner loops -> mouth hole
        // B = brows.
        drawBrow(cv, contours[FaceContour.LEFT_EYEBROW_TOP], contours[FaceContour.LEFT_EYEBROW_BOTTOM])
        drawBrow(cv, contours[FaceContour.RIGHT_EYEBROW_TOP], contours[FaceContour.RIGHT_EYEBROW_BOTTOM])
        // G = blush, radius adaptive to face size (~16% of oval span -> grows as the face nears camera).
        val blushR = blushRadiusPx(contours[FaceContour.FACE])
        drawBlush(cv, contours[FaceContour.LEFT_CHEEK], blushR)
        drawBlush(cv, contours[FaceContour.RIGHT_CHEEK], blushR)
        return out
    }
}
