/*
 * Raises the minimum auto-exposure frame rate of a running WebRTC camera capture by reflecting
 * over plugin and capturer internals. setMinFps first resolves the capturer for a track id through
 * findCapturerByTrackId. It then reads the active session's device, surface, format and
 * camera-thread handler with getPrivate, and derives the format's maximum fps with
 * readFramerateMax. chooseFpsRange picks an advertised range, and setMinFps resubmits a repeating
 * request with it. The object keeps no state between calls, so every call repeats the whole
 * reflective lookup.
 */
package com.telmebex.app.beauty

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.util.Log
import android.util.Range
import android.view.Surface

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin

/**
 * Pushes a minimum AE target-fps-range directly onto the live capture session
 * of a WebRTC Camera2Capturer, without reopening the camera.
 *
 * RISK: this reaches into WebRTC's Camera2Capturer privates (cameraManager,
 * captureSession, cameraDevice, captureFormat, fpsUnitFactor, surface,
 * cameraThreadHandler). It is wrapped in try/catch so a field rename only logs
 * instead of crashing; the logs below state which step failed.
 */
object CameraFpsController {
    private const val TAG = "CameraFpsController"

    /**
     * Reapply the current capture session's repeating request with an AE
     * target-fps-range whose lower bound is at least [minFps] where the HAL's
     * supported ranges allow. Best-effort; returns true if a request was sent.
     */
    fun setMinFps(plugin: FlutterWebRTCPlugin, trackId: String, minFps: Int): Boolean {
        // Reflective failures that escape the helpers, such as a missing methodCallHandler field,
        // land in the catch below and become false.
        return try {
            val capturer = findCapturerByTrackId(plugin, trackId)
            if (capturer == null) {
                Log.w(TAG, "no capturer for trackId=$trackId")
                return false
            }
            // The check compares the exact simple name, so a subclass with any other name is
            // skipped even if it extends Camera2Capturer.
            if (capturer.javaClass.simpleName != "Camera2Capturer") {
                Log.w(TAG, "capturer is ${capturer.javaClass.simpleName}, not Camera2Capturer — skipping")
                return false
            }

            // The lookup starts at the capturer's superclass, and getPrivate climbs from there, so
            // the capturer's own declared fields are never searched for currentSession.
            val cameraCap = getPrivate(capturer.javaClass.superclass, capturer, "currentSession")
            if (cameraCap == null) {
                Log.w(TAG, "currentSession null")
                return false
            }
            // cameraManager may be null here; chooseFpsRange then fails inside its own try and the
            // fallback range below is used.
            val cameraManager = getPrivate(capturer.javaClass, capturer, "cameraManager") as? CameraManager
            val captureSession = getPrivate(cameraCap.javaClass, cameraCap, "captureSession") as? CameraCaptureSession
            val cameraDevice = getPrivate(cameraCap.javaClass, cameraCap, "cameraDevice") as? CameraDevice
            val captureFormat = getPrivate(cameraCap.javaClass, cameraCap, "captureFormat")
            val fpsUnitFactor = getPrivate(cameraCap.javaClass, cameraCap, "fpsUnitFactor") as? Int
            val surface = getPrivate(cameraCap.javaClass, cameraCap, "surface") as? Surface
            val handler = getPrivate(cameraCap.javaClass, cameraCap, "cameraThreadHandler") as? Handler

            if (captureSession == null || cameraDevice == null || captureFormat == null ||
                fpsUnitFactor == null || surface == null || handler == null) {
                Log.w(TAG, "missing session field(s) — capturer internals changed?")
                return false
            }

            // Example: a format max of 30000 with fpsUnitFactor 1000 yields 30; a zero factor or
            // an unreadable field yields 0 and stops here.
            val formatMaxFps = readFramerateMax(captureFormat, fpsUnitFactor)
            if (formatMaxFps <= 0) {
                Log.w(TAG, "could not read format max fps")
                return false
            }

            // floor clamps the request to the format max, so the fallback is always a valid range:
            // minFps 15 with max 30 gives [15, 30], and minFps 60 with max 30 gives [30, 30].
            val floor = if (minFps <= formatMaxFps) minFps else formatMaxFps
            val chosenRange = chooseFpsRange(cameraManager, cameraDevice, minFps, formatMaxFps)
                ?: Range(floor, formatMaxFps)

            // The request is built fresh from the record template rather than copied from the
            // capturer's. Only the settings below plus template defaults apply, with the
            // capturer's surface as the sole target.
            val requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
            requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false)
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, chosenRange)
            requestBuilder.set(
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF
            )
            requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_FAST)
            requestBuilder.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_FAST)
            requestBuilder.addTarget(surface)

            // This replaces the session's current repeating request; true means the request was
            // submitted, not that the device honored the range.
            captureSession.setRepeatingRequest(requestBuilder.build(), null, handler)
            Log.d(TAG, "setMinFps applied: requested>=$minFps, chosen=$chosenRange (formatMax=$formatMaxFps)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "setMinFps failed: ${e.message}", e)
            false
        }
    }

    /**
     * Pick the best AE target range from the device's advertised ranges:
     * 1. prefer ranges that never exceed the format's max fps,
     * 2. then prefer ranges whose lower bound is at least `minFps`, else the
     *    one with the highest lower bound,
     * 3. take the narrowest range, ties going to the highest upper bound.
     */
    private fun chooseFpsRange(
        manager: CameraManager?,
        device: CameraDevice,
        minFps: Int,
        formatMaxFps: Int
    ): Range<Int>? {
        val ranges: Array<Range<Int>>? = try {
            // A null manager throws on the !! and is caught like any other characteristics
            // failure, returning null so the caller uses its fallback.
            manager!!.getCameraCharacteristics(device.id)
                .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
        } catch (_: Throwable) {
            null
        }
        if (ranges.isNullOrEmpty()) return null

        // Ranges above the format max are dropped unless that would leave none, in which case
        // every advertised range stays a candidate.
        val withinFormat = ranges.filter { it.upper <= formatMaxFps }
        val candidates = if (withinFormat.isEmpty()) ranges.toList() else withinFormat

        val atOrAboveFloor = candidates.filter { it.lower >= minFps }
        // When no range reaches minFps, the stable sort keeps the first advertised range among
        // those sharing the highest lower bound. The width and upper-bound ordering below then has
        // only that one range to pick from.
        val pool = if (atOrAboveFloor.isEmpty()) {
            candidates.sortedByDescending { it.lower }.take(1)
        } else {
            atOrAboveFloor
        }

        // Example with formatMax 30, minFps 24 and ranges [15,30], [7,30], [24,24], [30,30]: the
        // pool is [24,24] and [30,30], both of width 0, and the higher upper bound picks [30,30].
        return pool.minWithOrNull(
            compareBy<Range<Int>> { it.upper - it.lower }
                .thenByDescending { it.upper }
        )
    }

    private fun findCapturerByTrackId(plugin: FlutterWebRTCPlugin, trackId: String): Any? {
        // The field reads on the plugin and its handler are not wrapped, so a missing field throws
        // out to the catch in setMinFps.
        val mch = FlutterWebRTCPlugin::class.java.getDeclaredField("methodCallHandler")
            .apply { @Suppress("kotlin:S3011") isAccessible = true }
            .get(plugin)
        if (mch == null) {
            Log.w(TAG, "methodCallHandler null")
            return null
        }
        val localTracks = mch.javaClass.getDeclaredField("localTracks")
            .apply { @Suppress("kotlin:S3011") isAccessible = true }
            .get(mch) as? Map<*, *>
        if (localTracks == null) {
            Log.w(TAG, "localTracks null")
            return null
        }

        // First match: the map key equals trackId and the value's class is LocalVideoTrack.
        val entry = localTracks.entries.firstOrNull { e ->
            e.key == trackId && (e.value?.javaClass?.simpleName == "LocalVideoTrack")
        }
        var track: Any? = entry?.value

        // Fall back to matching on the id of the wrapped native track.
        if (track == null) {
            for (value in localTracks.values) {
                if (value?.javaClass?.simpleName != "LocalVideoTrack") continue
                // Second match: calls the first public getTrack or track method, then an id method
                // on its result. Any reflection failure counts as no match for that entry.
                val trackObj: Any? = runCatching {
                    val m = value.javaClass.methods
                        .firstOrNull { it.name == "getTrack" || it.name == "track" }
                    m?.apply { @Suppress("kotlin:S3011") isAccessible = true }
                    m?.invoke(value)
                }.getOrNull()
                val id = runCatching { trackObj?.javaClass?.getMethod("id")?.invoke(trackObj) as? String }
                    .getOrNull()
                if (id == trackId) {
                    track = value
                    break
                }
            }
        }

        if (track == null) {
            val custom = localTracks.values.filter { it?.javaClass?.simpleName == "LocalVideoTrack" }
            // Third match: with exactly one LocalVideoTrack in the map, it is used whatever its
            // id. With zero or several, the lookup fails.
            if (custom.size == 1) {
                Log.w(TAG, "trackId=$trackId not found, but exactly one LocalVideoTrack exists — using it")
                track = custom[0]
            }
        }

        if (track == null) {
            Log.w(TAG, "no LocalVideoTrack matching id=$trackId (${localTracks.size} entries)")
            return null
        }

        // The named fields are tried first. Because runCatching is inline, return v exits
        // findCapturerByTrackId directly, while a missing field's exception is swallowed and the
        // next name is tried.
        for (fieldName in arrayOf("videoCapturer", "capturer")) {
            runCatching {
                val f = track!!.javaClass.getDeclaredField(fieldName)
                @Suppress("kotlin:S3011") f.isAccessible = true
                val v = f.get(track!!)
                if (v != null && v.javaClass.simpleName.contains("Capturer")) return v
            }
        }
        // Otherwise each declared field is scanned. A value whose class name contains Capturer is
        // returned; if not, the value's own capturer and videoCapturer fields are checked, one
        // level deep only.
        for (field in track!!.javaClass.declaredFields) {
            runCatching {
                @Suppress("kotlin:S3011") field.isAccessible = true
                val value = field.get(track!!) ?: return@runCatching
                if (value.javaClass.simpleName.contains("Capturer")) return value
                for (name in arrayOf("capturer", "videoCapturer")) {
                    runCatching {
                        val f = value.javaClass.getDeclaredField(name)
                        @Suppress("kotlin:S3011") f.isAccessible = true
                        val v = f.get(value)
                        if (v != null && v.javaClass.simpleName.contains("Capturer")) return v
                    }
                }
            }
        }
        Log.w(TAG, "no capturer field found on LocalVideoTrack; fields=${track!!.javaClass.declaredFields.joinToString { it.name }}")
        return null
    }

    /**
     * On NoSuchFieldException the search walks up the superclass chain until the field is found or
     * the chain ends in null. Other failures, such as access errors, log and return null without
     * climbing further.
     */
    private fun getPrivate(klass: Class<*>?, obj: Any?, name: String): Any? {
        if (klass == null) return null
        return try {
            val f = klass.getDeclaredField(name)
            @Suppress("kotlin:S3011") f.isAccessible = true
            f.get(obj)
        } catch (_: NoSuchFieldException) {
            getPrivate(klass.superclass, obj, name)
        } catch (e: Exception) {
            Log.w(TAG, "getPrivate($name) on ${klass.name} failed: ${e.message}")
            null
        }
    }

    /** Reads `captureFormat.framerate.max` divided by [fpsUnitFactor]; 0 on failure. */
    private fun readFramerateMax(captureFormat: Any, fpsUnitFactor: Int): Int {
        return try {
            // getField sees only public fields, including inherited ones, unlike the
            // declared-field search in getPrivate.
            val rangeField = captureFormat.javaClass.getField("framerate")
            val rangeObj = rangeField.get(captureFormat) ?: return 0
            val maxField = rangeObj.javaClass.getField("max")
            val maxUnits = maxField.getInt(rangeObj)
            // Integer division truncates, so 29970 with a factor of 1000 gives 29.
            maxUnits / fpsUnitFactor
        } catch (_: Throwable) {
            0
        }
    }

}
