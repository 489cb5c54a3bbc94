/*
 * Exposes a Flutter method channel that configures one shared BeautyVideoProcessor and hooks it
 * into the WebRTC plugin's camera VideoSource. onAttachedToEngine creates the processor for the
 * first engine and registers the channel. onMethodCall sends each request either to a processor
 * setter or to an attach helper. The attach helpers use reflection to walk FlutterWebRTCPlugin:
 * its methodCallHandler, then that handler's localTracks map, then a LocalVideoTrack's sink field,
 * then the first sink field holding a VideoSource, on which setVideoProcessor is called. The host
 * must set flutterEngine before any attach call, or the call replies false.
 */
package com.telmebex.app.beauty

import android.content.Context
import android.util.Log

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.webrtc.VideoSource

class BeautyFilterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
  /**
   * Assigned in onAttachedToEngine, so calling onDetachedFromEngine before any attach would throw
   * UninitializedPropertyAccessException.
   */
  private lateinit var channel: MethodChannel
  private lateinit var appContext: Context
  /**
   * Never assigned in this class; while it is null, every channel method that needs
   * FlutterWebRTCPlugin replies false.
   */
  var flutterEngine: FlutterEngine? = null

  companion object {
    private const val TAG = "BeautyFilterPlugin"
    private const val CHANNEL = "com.telmebex.beauty_filter"
    /**
     * This lives on the companion, so attachDirect and attachToVideoSource can reach it without a
     * plugin instance. Engines share it: the first onAttachedToEngine creates it, and the last
     * onDetachedFromEngine releases it and sets it to null.
     */
    var processor: BeautyVideoProcessor? = null
      private set
    /**
     * Counts attached engines so the processor is shared. With two engines, attaches go 0→1
     * (create) and 1→2 (reuse); detaches go 2→1 (keep) and 1→0 (release).
     */
    private var engines = 0

    /**
     * Does nothing and logs nothing when the processor is null, and reports no result to the
     * caller.
     */
    fun attachDirect(videoSource: VideoSource) {
      processor?.let {
        videoSource.setVideoProcessor(it)
        Log.d(TAG, "Attached directly")
      }
    }

    /**
     * Returns true only after setVideoProcessor succeeds; every other path logs and returns false,
     * and reflection exceptions are caught below.
     */
    fun attachToVideoSource(plugin: FlutterWebRTCPlugin): Boolean {
      val proc = processor ?: run {
        Log.w(TAG, "processor is null")
        return false
      }
      try {
        val handlerField = FlutterWebRTCPlugin::class.java
          .getDeclaredField("methodCallHandler")
        handlerField.isAccessible = true
        // Field.get returns the handler instance, and a null value ends the attach here.
        val handler = handlerField.get(plugin) ?: run {
          Log.w(TAG, "methodCallHandler null")
          return false
        }
        val localTracksField = handler.javaClass
          .getDeclaredField("localTracks")
        localTracksField.isAccessible = true
        // The as? cast also sends a value that is not a Map down this null branch.
        val localTracks = localTracksField.get(handler) as? Map<*, *> ?: run {
          Log.w(TAG, "localTracks null")
          return false
        }
        // Prefer a LocalVideoTrack whose sink is already initialized.
        val localTrack = localTracks.values.firstOrNull { track ->
          track != null &&
            track.javaClass.simpleName == "LocalVideoTrack" &&
            runCatching {
              // getDeclaredField throws NoSuchFieldException if the field is absent; runCatching
              // turns that into null, and comparing with == true skips such tracks.
              track.javaClass.getDeclaredField("sink").apply {
                isAccessible = true
              }.get(track) != null
            }.getOrNull() == true
        } ?: run {
          Log.w(TAG, "no attachable LocalVideoTrack")
          return false
        }
        // getDeclaredField only searches the track's own class, not its superclasses, so the sink
        // must be declared directly on LocalVideoTrack.
        val sinkField = localTrack.javaClass.getDeclaredField("sink")
        sinkField.isAccessible = true
        val sinkObject = sinkField.get(localTrack) ?: run {
          Log.w(TAG, "sink field null")
          return false
        }
        // Scans the sink's own fields in declaredFields order, which Java does not define, and
        // takes the first one holding a VideoSource. Fields that cannot be read are skipped
        // through runCatching.
        val vs = sinkObject.javaClass.declaredFields.asSequence().mapNotNull { field ->
          runCatching {
            field.isAccessible = true
            field.get(sinkObject) as? VideoSource
          }.getOrNull()
        }.firstOrNull()
        if (vs == null) {
          // Logs the sink's field names so a maintainer can see where the VideoSource is actually
          // kept.
          Log.w(TAG, "no VideoSource on sink lambda; fields=${
            sinkObject.javaClass.declaredFields.joinToString { it.name }
          }")
          return false
        }
        vs.setVideoProcessor(proc)
        Log.d(TAG, "Beauty processor attached to VideoSource")
        return true
      } catch (e: Exception) {
        Log.e(TAG, "attachToVideoSource failed: ${e.message}", e)
      }
      return false
    }

  }

  // Attaches the processor to a LocalVideoTrack chosen by its video
  // track id: first as a localTracks key, then by the id of the wrapped track.
  fun attachToVideoSourceByTrackId(
    plugin: FlutterWebRTCPlugin,
    trackId: String,
  ): Boolean {
    // Early exit before any reflection; attachToTrackObject checks the processor again before
    // using it.
    if (processor == null) {
      Log.w(TAG, "processor is null")
      return false
    }
    try {
      val handlerField = FlutterWebRTCPlugin::class.java
        .getDeclaredField("methodCallHandler")
      handlerField.isAccessible = true
      val handler = handlerField.get(plugin) ?: run {
        Log.w(TAG, "methodCallHandler null")
        return false
      }
      val localTracksField = handler.javaClass
        .getDeclaredField("localTracks")
      localTracksField.isAccessible = true
      val localTracks = localTracksField.get(handler) as? Map<*, *> ?: run {
        Log.w(TAG, "localTracks null")
        return false
      }
      // First pass matches the map key itself against trackId, using ==, so a key that is not a
      // String never matches.
      var localTrack = localTracks.entries.firstOrNull { (k, v) ->
        k == trackId &&
          v != null &&
          v.javaClass.simpleName == "LocalVideoTrack"
      }?.value
      if (localTrack == null) {
        // Second pass calls a public getTrack or track method on each wrapper, then id() on the
        // result, and compares that id with trackId. Any failure yields null and so no match.
        localTrack = localTracks.values.firstOrNull { v ->
          v != null &&
            v.javaClass.simpleName == "LocalVideoTrack" &&
            runCatching {
              v.javaClass.methods.firstOrNull {
                it.name == "getTrack" || it.name == "track"
              }?.apply { isAccessible = true }
                ?.invoke(v)
            }.getOrNull()?.runCatching {
              javaClass.getMethod("id").invoke(this) as? String
            }?.getOrNull() == trackId
        }
      }
      if (localTrack == null) {
        // Diagnostic: log what localTracks holds.
        Log.w(
          TAG,
          "trackId=$trackId NOT in localTracks — dumping " +
            "${localTracks.size} entries:",
        )
        // Each entry logs as sink=OK, sink=null, or sink=? when the sink field is missing or
        // unreadable.
        localTracks.entries.forEach { (k, v) ->
          val typ = v?.javaClass?.simpleName ?: "null"
          val sink = if (v == null) "-" else runCatching {
            val sinkValue = v.javaClass.getDeclaredField("sink").apply {
              isAccessible = true
            }.get(v)
            if (sinkValue == null) "sink=null" else "sink=OK"
          }.getOrElse { "sink=?" }
          Log.w(
            TAG,
            "  localTracks[$k] -> $typ ($sink)",
          )
        }
        // Never touch a mic track: attach only to LocalVideoTrack instances.
        var attached = false
        // Fallback when no track matched: it tries every LocalVideoTrack and returns true if at
        // least one attach succeeded. For example, with two video tracks where one has a null
        // sink, the result is still true.
        localTracks.values.forEach { v ->
          if (v != null &&
            v.javaClass.simpleName == "LocalVideoTrack") {
            if (attachToTrackObject(v)) {
              Log.w(TAG, "  attach-to-all: attached one source")
              attached = true
            }
          }
        }
        return attached
      }
      // Reached only after one of the two passes found a track.
      val ok = attachToTrackObject(localTrack)
      if (ok) {
        Log.d(TAG, "Beauty processor attached by trackId=$trackId")
      }
      return ok
    } catch (e: Exception) {
      Log.e(TAG, "attachToVideoSourceByTrackId failed: ${e.message}", e)
    }
    return false
  }

  /**
   * Shared by the by-trackId path. It reads the processor itself and turns any reflection
   * exception into false.
   */
  private fun attachToTrackObject(localTrack: Any): Boolean {
    val proc = processor ?: return false
    try {
      val sinkField = localTrack.javaClass.getDeclaredField("sink")
      sinkField.isAccessible = true
      val sinkObject = sinkField.get(localTrack) ?: run {
        Log.w(TAG, "sink field null")
        return false
      }
      val vs = sinkObject.javaClass.declaredFields.asSequence().mapNotNull { field ->
        runCatching {
          field.isAccessible = true
          field.get(sinkObject) as? VideoSource
        }.getOrNull()
      }.firstOrNull()
      if (vs == null) {
        Log.w(TAG, "no VideoSource on sink lambda; fields=${
          sinkObject.javaClass.declaredFields.joinToString { it.name }
        }")
        return false
      }
      vs.setVideoProcessor(proc)
      return true
    } catch (e: Exception) {
      Log.e(TAG, "attachToTrackObject failed: ${e.message}", e)
      return false
    }
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    appContext = binding.applicationContext
    // The postfix increment compares the old count, so only the first engine creates the
    // processor.
    if (engines++ == 0) processor = BeautyVideoProcessor(appContext)

    channel = MethodChannel(binding.binaryMessenger, CHANNEL)
    channel.setMethodCallHandler(this)
    Log.d(TAG, "BeautyFilterPlugin attached")
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // The prefix decrement compares the new count, so only the last detaching engine releases the
    // processor and clears it.
    if (--engines == 0) {
      processor?.release()
      processor = null
    }
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "setEnabled" -> {
        // A missing "enabled" argument counts as true, which sets bypass to false.
        val enabled = call.argument<Boolean>("enabled") ?: true
        processor?.bypass = !enabled
        result.success(null)
      }
      "attachProcessor" -> {
        // Looks up the WebRTC plugin registered in the same engine; the as? cast turns a failed
        // lookup into the false reply below.
        val fwPlugin = flutterEngine?.plugins?.get(
          FlutterWebRTCPlugin::class.java
        ) as? FlutterWebRTCPlugin
        if (fwPlugin != null) {
          val ok = attachToVideoSource(fwPlugin)
          result.success(ok)
        } else {
          Log.w(TAG, "FlutterWebRTCPlugin not found in engine")
          result.success(false)
        }
      }
      "attachProcessorByTrackId" -> {
        val trackId = call.argument<String>("trackId")
        if (trackId == null) {
          result.success(false)
        } else {
        val fwPlugin = flutterEngine?.plugins?.get(
          FlutterWebRTCPlugin::class.java
        ) as? FlutterWebRTCPlugin
        if (fwPlugin != null) {
          result.success(attachToVideoSourceByTrackId(fwPlugin, trackId))
        } else {
          result.success(false)
        }
        }
      }
      "setMinFps" -> {
        val trackId = call.argument<String>("trackId")
        // Accepts any numeric type, so 30.0 becomes 30; a missing or non-numeric value falls back
        // to 24.
        val minFps = (call.argument<Any>("minFps") as? Number)?.toInt() ?: 24
        if (trackId == null) {
          result.success(false)
        } else {
          val fwPlugin = flutterEngine?.plugins?.get(
            FlutterWebRTCPlugin::class.java
          ) as? FlutterWebRTCPlugin
          if (fwPlugin == null) {
            result.success(false)
          } else {
            result.success(
              CameraFpsController.setMinFps(fwPlugin, trackId, minFps)
            )
          }
        }
      }
      "setBeautyParams" -> {
        // Each key falls back to its own default separately, so a partial map changes only the
        // values it supplies.
        val smoothness = num(call, "smoothness", 0.30f)
        val brightness = num(call, "brightness", 0.08f)
        val redness = num(call, "redness", 0.10f)
        processor?.setParams(smoothness, brightness, redness)
        result.success(null)
      }
      "setMakeup" -> {
        // Colors arrive as lists of three numbers; the trailing arguments are the fallback
        // components used when a list is absent or too short.
        val lip = colorArgument(call, "lipColor", 0.80f, 0.16f, 0.26f)
        val blush = colorArgument(call, "blushColor", 0.95f, 0.45f, 0.45f)
        processor?.setMakeup(
          lip[0],
          lip[1],
          lip[2],
          num(call, "lipIntensity", 0f),
          blush[0],
          blush[1],
          blush[2],
          num(call, "blushIntensity", 0f),
          num(call, "browIntensity", 0f),
        )
        result.success(null)
      }
      "setBeautyExtras" -> {
        processor?.setExtras(
          num(call, "whiten", 0f),
          num(call, "vibrance", 0f),
          num(call, "temp", 0f),
          num(call, "tint", 0f),
          num(call, "sharpen", 0.5f),
          num(call, "temporal", 0f),
          num(call, "lutIntensity", 1f),
          num(call, "globalTone", 0.5f),
          num(call, "blemish", 0.45f),
        )
        result.success(null)
      }
      "setLut" -> {
        val name = call.argument<String>("lutName")
        // The string "none" and a missing lutName both pass null to setLut.
        processor?.setLut(if (name == "none") null else name)
        result.success(null)
      }
      "getBeautyStatus" -> {
        // Replies "off" whenever no processor exists.
        result.success(processor?.status ?: "off")
      }
      else -> result.notImplemented()
    }
  }

  /**
   * Widens any Number, so an Int 1 becomes 1f; a missing or non-numeric value yields defaultValue.
   */
  private fun num(call: MethodCall, key: String, defaultValue: Float): Float {
    val value = call.argument<Any>(key)
    return (value as? Number)?.toFloat() ?: defaultValue
  }

  private fun colorArgument(
    call: MethodCall,
    key: String,
    red: Float,
    green: Float,
    blue: Float,
  ): FloatArray {
    val value = call.argument<List<*>>(key)
    // A list shorter than three falls back to the defaults, and elements past the third are
    // ignored. The first three elements must be numbers.
    if (value == null || value.size < 3) {
      return floatArrayOf(red, green, blue)
    }
    return floatArrayOf(
      (value[0] as Number).toFloat(),
      (value[1] as Number).toFloat(),
      (value[2] as Number).toFloat(),
    )
  }
}
