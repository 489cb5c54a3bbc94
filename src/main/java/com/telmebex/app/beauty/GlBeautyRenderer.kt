package com.telmebex.app.beauty

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicReference

// Draws each camera OES texture through one beauty shader into a small ring of output textures,
// each with its FBO, and hands FaceTracker downscaled copies of the frame so makeup follows the face.
class GlBeautyRenderer(private val context: Context) {

    companion object {
        private const val TAG = "GlBeautyRenderer"
        // Fewer than the processor's 16 release callbacks, and enough for an encoder and a
        // preview to each hold a frame while the next one is drawn.
        private const val SLOTS = 6
        // The detector is slower than the camera and drops frames while busy, so a readback
        // every frame would only cost bandwidth.
        private const val DETECT_EVERY = 3
        private const val VS = """attribute vec2 p;
varying vec2 v;
void main() { v = p * .5 + .5; gl_Position = vec4(p, 0., 1.); }"""
        private const val HEAD = """#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 v;
uniform samplerExternalOES uCam;
"""
        private const val COPY = HEAD + "void main() { gl_FragColor = texture2D(uCam, v); }"
        // uA = smoothness, brightness, redness, whiten; uB = vibrance, temp, tint, sharpen;
        // uC = temporal, lutIntensity, globalTone, blemish. Every term is a no-op at its neutral value.
        // LUT: 256x16 strip of 16 tiles of 16x16 (16^3); tile = blue, column = red, row = green.
        private const val FS = HEAD + """uniform sampler2D uPrev, uLut, uMask;
uniform vec2 uPx;
uniform vec4 uFace, uMX, uA, uB, uC, uLip, uBlush;
uniform float uBrow;
float Y(vec3 c) { return dot(c, vec3(.299, .587, .114)); }
vec3 lut(vec3 c) {
    float b = c.b * 15., b0 = floor(b);
    vec2 q = vec2((c.r * 15. + .5 + b0 * 16.) / 256., (c.g * 15. + .5) / 16.);
    return mix(texture2D(uLut, q).rgb, texture2D(uLut, q + vec2(min(15. - b0, 1.) / 16., 0.)).rgb, b - b0);
}
void main() {
    vec3 c0 = texture2D(uCam, v).rgb, s = vec3(0.), m = s;
    float ws = 0.;
    for (int i = -1; i < 2; i++) for (int j = -1; j < 2; j++) {
        vec3 n = texture2D(uCam, v + vec2(i, j) * uPx * 4.).rgb;
        float w = exp(-dot(n - c0, n - c0) * 50.);
        s += n * w; ws += w; m += n;
    }
    s /= ws; m /= 9.;
    float f = uFace.z > 0. ? 1. - smoothstep(.8, 1., length((v - uFace.xy) / uFace.zw)) : 1.;
    float d = Y(m) - Y(c0);
    vec3 c = mix(c0, m, uC.w * f * smoothstep(.01, .04, d) * (1. - smoothstep(.1, .2, d)));
    c = mix(c, s, uA.x * f);
    c += (c0 - m) * uB.w * (1. - f * uA.x);
    c += 3. * uA.y * c * (1. - c);
    c = mix(c, c * vec3(1.12, .95, .97), uA.z * f);
    c = mix(c, sqrt(max(c, 0.)), uA.w * f * .5);
    float l = Y(c), sat = max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b));
    c = mix(vec3(l), c, 1. + uB.x * (1. - sat));
    c += .1 * vec3(uB.y + .5 * uB.z, -uB.z, .5 * uB.z - uB.y);
    c = pow(max(c, 0.), vec3(exp2(1. - 2. * uC.z)));
    c = mix(c, lut(clamp(c, 0., 1.)), uC.y);
    vec3 k = texture2D(uMask, v * uMX.xy + uMX.zw).rgb;
    c = mix(c, uLip.rgb * (.4 + Y(c)), k.r * uLip.a);
    c = mix(c, uBlush.rgb * (.4 + Y(c)), k.g * uBlush.a * .5);
    c *= 1. - k.b * uBrow * .5;
    vec3 h = texture2D(uPrev, v).rgb;
    c = mix(c, h, uC.x * .9 * (1. - smoothstep(.03, .15, length(c - h))));
    gl_FragColor = vec4(clamp(c, 0., 1.), 1.);
}"""
        // The last three are the samplers on texture units 1..3; uCam keeps unit 0.
        private val U = arrayOf("uPx", "uFace", "uMX", "uA", "uB", "uC", "uLip", "uBlush", "uBrow", "uPrev", "uLut", "uMask")
    }

    var faceTracker: FaceTracker? = null
    var smoothness = 0.30f; var brightness = 0.08f; var redness = 0.10f; var whiten = 0f
    var vibrance = 0f; var temp = 0f; var tint = 0f; var sharpen = 0.5f
    var temporal = 0f; var lutIntensity = 1f; var globalTone = 0.5f; var blemish = 0.45f
    val mode = "gles2"
    var outputIdx = -1; private set
    var fboId = 0; private set
    var procW = 0; private set
    var procH = 0; private set

    private var prog = 0
    private var copyProg = 0
    private var loc = IntArray(U.size)
    // Slots 0..SLOTS-1, then the detector copy, the LUT and the makeup atlas; an FBO per slot
    // plus one for the detector copy.
    private val tex = IntArray(SLOTS + 3)
    private val fbo = IntArray(SLOTS + 1)
    private var detW = 0
    private var detH = 0
    private var detBuf: ByteBuffer = ByteBuffer.allocateDirect(0)
    private var frames = 0L
    private val quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .apply { put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)); position(0) }

    // The detector's callbacks write these off the render thread; each is replaced whole.
    @Volatile private var face: FloatArray? = null
    private val maskQ = AtomicReference<Pair<Bitmap?, FloatArray>?>()
    // "" asks for the LUT to be cleared, so null can mean "nothing queued".
    private val lutQ = AtomicReference<String?>()
    // What is uploaded now, kept so a re-init can upload it again into its fresh textures.
    private var mask: Pair<Bitmap?, FloatArray>? = null
    private var lutName: String? = null
    private val mk = FloatArray(9)

    fun setFace(present: Boolean, cx: Float, cy: Float, rx: Float, ry: Float) {
        face = if (present) floatArrayOf(cx, cy, rx, ry) else null
    }

    fun hasFaceLock() = face != null

    // The atlas covers the raw frame and the ellipse is the face it was drawn for.
    fun queueMakeupMask(mask: Bitmap?, cx: Float = 0f, cy: Float = 0f, rx: Float = 0f, ry: Float = 0f) {
        maskQ.set(mask to floatArrayOf(cx, cy, rx, ry))
    }

    fun queueLut(name: String?) { lutQ.set(name ?: "") }

    fun setMakeupParams(lipR: Float, lipG: Float, lipB: Float, lipInt: Float,
                        blushR: Float, blushG: Float, blushB: Float, blushInt: Float, browInt: Float) {
        floatArrayOf(lipR, lipG, lipB, lipInt, blushR, blushG, blushB, blushInt, browInt).copyInto(mk)
    }

    fun init(w: Int, h: Int): Boolean {
        procW = w; procH = h
        // About 480 px on the long side is plenty for faces of 15% of the frame.
        val s = maxOf(1, maxOf(w, h) / 480); detW = w / s; detH = h / s
        detBuf = ByteBuffer.allocateDirect(detW * detH * 4)
        prog = program(FS); copyProg = program(COPY)
        var ok = prog != 0 && copyProg != 0
        GLES20.glGenTextures(tex.size, tex, 0); GLES20.glGenFramebuffers(fbo.size, fbo, 0)
        for (t in tex) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t)
            for (p in intArrayOf(GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_TEXTURE_MAG_FILTER))
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, p, GLES20.GL_LINEAR)
            for (p in intArrayOf(GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_TEXTURE_WRAP_T))
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, p, GLES20.GL_CLAMP_TO_EDGE)
        }
        for (i in fbo.indices) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[i])
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, if (i < SLOTS) w else detW,
                if (i < SLOTS) h else detH, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[i])
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex[i], 0)
            ok = ok && GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // Nothing half-built is kept: the processor retries init only on a new size or context.
        if (!ok) { Log.e(TAG, "GL setup failed at ${w}x$h"); release(); return false }
        loc = IntArray(U.size) { GLES20.glGetUniformLocation(prog, U[it]) }
        GLES20.glUseProgram(prog)
        for (i in 1..3) GLES20.glUniform1i(loc[8 + i], i)
        // The fresh textures are empty, so the LUT and mask in effect are uploaded again unless
        // newer ones are already queued.
        lutName?.let { lutQ.compareAndSet(null, it) }
        mask?.let { maskQ.compareAndSet(null, it) }
        return true
    }

    fun render(texId: Int, inFlight: Set<Int>, rotation: Int): Int {
        // Slots are tried round-robin after the last output, which comes last: it is the temporal
        // history, and a slot cannot be sampled while it is drawn into.
        val prev = outputIdx
        val idx = (1..SLOTS).map { (prev + it + SLOTS) % SLOTS }.firstOrNull { it !in inFlight } ?: return -2
        maskQ.getAndSet(null)?.let { q -> mask = q; q.first?.let { upload(tex[SLOTS + 2], it) } }
        lutQ.getAndSet(null)?.let { n ->
            lutName = null
            if (n.isNotEmpty()) try {
                upload(tex[SLOTS + 1], context.assets.open("luts/$n.png").use { BitmapFactory.decodeStream(it) })
                lutName = n
            } catch (e: Exception) { Log.w(TAG, "LUT '$n' not loaded, LUT off: ${e.message}") }
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId)
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(0)
        val ft = faceTracker
        if (frames++ % DETECT_EVERY == 0L && ft != null && ft.makeupEnabled && !ft.isBusy) {
            // A plain downscaled copy; its rows come back bottom-up, which FaceTracker undoes.
            pass(copyProg, fbo[SLOTS], detW, detH)
            detBuf.rewind()
            GLES20.glReadPixels(0, 0, detW, detH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, detBuf)
            ft.detect(detBuf, detW, detH, rotation)
        }
        val hist = if (prev >= 0 && prev != idx) tex[prev] else 0
        val m = mask
        val on = if (m?.first != null) 1f else 0f
        val fc = face
        bind(1, hist); bind(2, tex[SLOTS + 1]); bind(3, tex[SLOTS + 2])
        pass(prog, fbo[idx], procW, procH) {
            GLES20.glUniform2f(loc[0], 1f / procW, 1f / procH)
            // Radii of 0 tell the shader there is no face, so it smooths the whole frame.
            GLES20.glUniform4fv(loc[1], 1, fc ?: FloatArray(4), 0)
            // The atlas matches the ellipse it came with; mapping the current ellipse onto that
            // one keeps the makeup on the face between the detector's masks.
            val e = m?.second
            if (fc != null && e != null) {
                val sx = e[2] / fc[2]; val sy = e[3] / fc[3]
                GLES20.glUniform4f(loc[2], sx, sy, e[0] - fc[0] * sx, e[1] - fc[1] * sy)
            } else GLES20.glUniform4f(loc[2], 1f, 1f, 0f, 0f)
            GLES20.glUniform4f(loc[3], smoothness, brightness, redness, whiten)
            GLES20.glUniform4f(loc[4], vibrance, temp, tint, sharpen)
            GLES20.glUniform4f(loc[5], if (hist != 0) temporal else 0f,
                if (lutName != null) lutIntensity else 0f, globalTone, blemish)
            GLES20.glUniform4f(loc[6], mk[0], mk[1], mk[2], mk[3] * on)
            GLES20.glUniform4f(loc[7], mk[4], mk[5], mk[6], mk[7] * on)
            GLES20.glUniform1f(loc[8], mk[8] * on)
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) return -1
        outputIdx = idx; fboId = fbo[idx]
        return tex[idx]
    }

    fun release() {
        // Name 0 is ignored by GL, so this is safe before init or after a failed one.
        GLES20.glDeleteProgram(prog); GLES20.glDeleteProgram(copyProg)
        GLES20.glDeleteTextures(tex.size, tex, 0); GLES20.glDeleteFramebuffers(fbo.size, fbo, 0)
        forgetGlState()
    }

    fun forgetGlState() {
        prog = 0; copyProg = 0; tex.fill(0); fbo.fill(0); outputIdx = -1; fboId = 0
    }

    private fun program(fs: String): Int {
        val p = GLES20.glCreateProgram()
        val st = IntArray(1)
        for ((type, src) in listOf(GLES20.GL_VERTEX_SHADER to VS, GLES20.GL_FRAGMENT_SHADER to fs)) {
            val s = GLES20.glCreateShader(type)
            GLES20.glShaderSource(s, src); GLES20.glCompileShader(s)
            GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, st, 0)
            if (st[0] == 0) Log.e(TAG, "shader: ${GLES20.glGetShaderInfoLog(s)}")
            // Only flagged here; GL frees it together with the program.
            GLES20.glAttachShader(p, s); GLES20.glDeleteShader(s)
            if (st[0] == 0) { GLES20.glDeleteProgram(p); return 0 }
        }
        // The quad always feeds attribute 0, so no lookup is needed.
        GLES20.glBindAttribLocation(p, 0, "p"); GLES20.glLinkProgram(p)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, st, 0)
        if (st[0] == 0) { Log.e(TAG, "link: ${GLES20.glGetProgramInfoLog(p)}"); GLES20.glDeleteProgram(p); return 0 }
        return p
    }

    private inline fun pass(p: Int, f: Int, w: Int, h: Int, uniforms: () -> Unit = {}) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, f); GLES20.glViewport(0, 0, w, h)
        GLES20.glUseProgram(p); uniforms(); GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun bind(unit: Int, t: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit); GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t)
    }

    private fun upload(t: Int, b: Bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t); GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0)
    }
}
