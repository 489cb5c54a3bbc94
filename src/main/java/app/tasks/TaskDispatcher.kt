/*
 * Runs one of twenty-nine deferred actions as a Runnable, choosing the action by taskId and
 * casting the three captured arguments to the types that action expects. Callers must pass the
 * arguments in the order the chosen branch reads them; a wrong type or order is only caught as a
 * ClassCastException when run() executes, not at construction. Some branches settle a
 * TaskCompletionSource, a reply object or a channel result so the caller learns the outcome, while
 * many others just forward their arguments to a static helper. The dispatcher keeps no state of
 * its own between runs; branches act on the passed objects and on process-wide state such as the
 * track release counter or the Crashlytics instance.
 */
package app.tasks

import common.ErrorReplies
import common.FontProviderLookup
import common.LoadCallback

import auth.AuthPlugin
import auth.ResultReply
import auth.TokenMapper
import auth.UserLookup

import android.content.Context
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.camera.camera2.compat.workaround.AudioFocusListener
import androidx.camera.core.ImageProcessor
import androidx.camera.core.impl.utils.MappingRedirectableLiveData
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.InternalImageProcessor
import androidx.camera.core.processing.SurfaceEdge
import androidx.camera.core.processing.SurfaceProcessorNode
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.video.internal.audio.AudioSource
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.BufferedAudioStream
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.fragment.app.DefaultSpecialEffectsController.AnimationEffect
import androidx.fragment.app.DefaultSpecialEffectsController.TransitionEffect
import androidx.fragment.app.SpecialEffectsController
import androidx.lifecycle.LiveData
import androidx.work.WorkRequest
import androidx.work.impl.Processor
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkerUpdater
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.utils.futures.SettableFuture

import analytics.QueueTracker
import devices.CommunicationDeviceSwitcher
import devices.FocusController
import devices.LegacyDeviceSwitcher
import emoji.FontLoadRequest
import errors.ChannelErrors
import fonts.ExecutorLoadCallback
import output.TrackReleaser
import playback.TrackReleaseListener
import reporting.CrashReportingPlugin
import rtc.AudioDeviceController
import rtc.DeviceChangeListener
import rtc.DeviceSelection
import rtc.ErrorPoster
import rtc.RecordingHandler
import scan.DeviceScanner
import settings.SwitchSettings
import source.PeriodId
import streaming.DataChannel
import streaming.MessageSender
import streaming.StreamSession
import streaming.TrackLoadTask
import tracking.AnalyticsHandler

import com.cloudwebrtc.webrtc.audio.AudioLogger
import com.cloudwebrtc.webrtc.utils.PostedReply
import com.fluttercandies.photo_manager.core.utils.ResultCallback
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import com.onesignal.core.internal.application.impl.ApplicationService

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel

import java.io.InputStream
import java.util.Objects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

import webview.ReplyHandler
import webview.WebViewClientProxy

import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import org.webrtc.EglRenderer
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Runs one of several deferred tasks, selected by [taskId], on the captured arguments.
 */
class TaskDispatcher(
    val first: Any?,
    val second: Any?,
    val taskId: Int,
    val third: Any?
) : Runnable {
    /**
     * The suppression is needed because generic casts such as TaskCompletionSource<Any?> are
     * erased at runtime, so only the raw class is checked and a mismatched type argument shows up
     * later as a cast failure where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Any taskId outside 0 to 27, including a negative one, falls to the else branch and is
        // treated as removing an EGL render listener.
        when (taskId) {
            // Refreshes the queue tracker from a freshly built period list, then recomputes
            // derived state from the player's current timeline.
            0 -> {
                val queue = first as PeriodQueue
                val builder = second as ImmutableList.Builder<*>
                val readingPeriod = third as PeriodId?
                val collector = queue.analyticsCollector
                // Built once here so the copy, the emptiness check and the index lookup below all
                // see the same snapshot of the builder's contents.
                val currentPeriods = builder.build()
                val tracker = collector.queueTracker
                val player = collector.player
                tracker.queue = ImmutableList.copyOf(currentPeriods)
                // For a built list [A, B], the playing period becomes A and the reading period
                // becomes the passed value; for an empty list both keep their earlier values while
                // the queue itself is replaced.
                if (!currentPeriods.isEmpty()) {
                    tracker.playingPeriod = currentPeriods[0] as PeriodId
                    tracker.readingPeriod = readingPeriod
                }
                // The current period is only computed when unset, so an existing value survives
                // queue updates until something else clears it.
                if (tracker.currentPeriod == null) {
                    tracker.currentPeriod = QueueTracker.findCurrentPeriod(
                        player,
                        tracker.queue,
                        tracker.playingPeriod,
                        tracker.period
                    )
                }
                tracker.updateTimelines((player as PlayerImpl).currentTimeline())
            }

            // Flushes and releases an audio track off the main thread, then tells the listener and
            // decrements the shared count of releases in flight.
            1 -> {
                val track = first as AudioTrack
                val mainThreadHandler = second as Handler
                val callback = third as TrackReleaseListener
                try {
                    track.flush()
                    track.release()
                } finally {
                    // Posting is skipped when the handler's looper thread has died, since a
                    // message queued there would never run.
                    if (mainThreadHandler.looper.thread.isAlive) {
                        mainThreadHandler.post(CallbackRunnable(callback, 5))
                    }
                    // The counter and executor are shared by every release task, so both are read
                    // and changed under the same lock; the last of, say, three pending releases
                    // brings the count from 1 to 0, shuts the executor down and clears it.
                    synchronized(TrackReleaser.releaseLock) {
                        if (--TrackReleaser.pendingReleases == 0) {
                            TrackReleaser.releaseExecutor.shutdown()
                            TrackReleaser.releaseExecutor = null
                        }
                    }
                }
            }

            // Records the chosen transport on the stream session and, if the channel carries an
            // interleaved listener, registers it so data for that channel id reaches it.
            2 -> {
                val task = first as TrackLoadTask
                val transport = second as String
                val channel = third as DataChannel
                val session = task.loadable.session as StreamSession
                val period = session.period
                session.transport = transport
                val listener = channel.interleavedListener()
                if (listener != null) {
                    val client = period.client
                    val channelId = channel.channelId()
                    // Registering under an id that is already present replaces the earlier
                    // listener for that channel.
                    client.messageChannel.interleavedListeners.put(channelId, listener)
                    period.tracksChanged = true
                }
                // Called whether or not a listener was added, so preparation is re-evaluated after
                // every transport setup.
                period.updatePrepare()
            }

            3 -> {
                // Writes the whole byte array to the sender's output stream in one call.
                val sender = first as MessageSender
                val data = second as ByteArray
                try {
                    sender.output.write(data)
                } catch (e: Exception) {
                    // Write failures are ignored.
                }
            }

            // Sets the analytics user id and settles the task, so a caller waiting on its Task
            // sees either success with a null result or the thrown exception.
            4 -> {
                val handler = first as AnalyticsHandler
                val id = second as String?
                val taskCompletionSource = third as TaskCompletionSource<Any?>
                try {
                    // A null id is passed through unchanged to the analytics call.
                    handler.analytics.setUserId(id)
                    taskCompletionSource.setResult(null)
                } catch (e: Exception) {
                    taskCompletionSource.setException(e)
                }
            }

            // Fetches the current user's ID token and replies with it, or replies with an error
            // when no user is signed in or fetching fails.
            5 -> {
                val plugin = first as AuthPlugin
                val reply = second as ResultReply
                val forceRefresh = third as Boolean
                val user: FirebaseUser? = UserLookup.currentUser(plugin)
                if (user == null) {
                    reply.error(ErrorReplies.noCurrentUser())
                } else {
                    try {
                        // Tasks.await blocks this thread until the token task finishes and throws
                        // if called on the main thread, so this branch must run on a background
                        // executor; forceRefresh is handed straight to getIdToken.
                        val tokenResult = TokenMapper.toTokenResult(Tasks.await(user.getIdToken(forceRefresh)))
                        val values = reply.values
                        // The token result is inserted at index 0, ahead of any values the reply
                        // already holds, before the whole list is sent through the reply callback.
                        values.add(0, tokenResult)
                        reply.callback.reply(values)
                    } catch (e: Exception) {
                        reply.error(ErrorReplies.fromException(e))
                    }
                }
            }

            // Branches 6 to 12 only forward their arguments to static helpers; the order of the
            // casts must match each helper's parameter order.
            6 -> MappingRedirectableLiveData.redirect(
                first as LiveData,
                second as MappingRedirectableLiveData<Any?>,
                third as LiveData
            )

            7 -> DefaultSurfaceProcessor.executeSafely(first as DefaultSurfaceProcessor, second as Runnable, third as Runnable)

            8 -> InternalImageProcessor.safeProcess(
                first as InternalImageProcessor,
                second as ImageProcessor.Request,
                third as CallbackToFutureAdapter.Completer
            )

            9 -> SurfaceProcessorNode.connectOutput(first as SurfaceProcessorNode, second as SurfaceEdge, third as Map.Entry<*, *>)

            10 -> DualSurfaceProcessor.executeSafely(first as DualSurfaceProcessor, second as Runnable, third as Runnable)

            11 -> AudioSource.setAudioSourceCallback(first as AudioSource, second as Executor, third as AudioSource.AudioSourceCallback)

            // Unlike branch 11, this helper takes the callback before the executor, so the second
            // and third arguments are swapped relative to the audio source case.
            12 -> BufferedAudioStream.setCallback(
                first as BufferedAudioStream,
                second as AudioStream.AudioStreamCallback,
                third as Executor
            )

            // Finishes a view animation: the child's transition on the container is ended first
            // and then the effect is marked complete on its operation.
            13 -> {
                val container = first as ViewGroup
                val child = second as View
                val effect = third as AnimationEffect
                // The view transition ends before the effect is completed on its operation.
                container.endViewTransition(child)
                effect.animationInfo.operation.completeEffect(effect)
            }

            // Picks which fragment's enter-transition callback to read: the outgoing operation's
            // fragment when the transition is a pop, otherwise the incoming one.
            14 -> {
                val inOperation = first as SpecialEffectsController.Operation
                val outOperation = second as SpecialEffectsController.Operation
                val transitionEffect = third as TransitionEffect
                val inFragment = inOperation.fragment
                val outFragment = outOperation.fragment
                val isPop = transitionEffect.isPop
                if (isPop) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
            }

            // Branches 15 and 16 hand work-scheduling steps to their static helpers with the
            // arguments in the order those helpers expect.
            15 -> Processor.onExecuted(first as Processor, second as ListenableFuture<*>, third as WorkerWrapper)

            16 -> WorkerUpdater.updateWork(first as SettableFuture<*>, second as WorkManagerImpl, third as WorkRequest)

            // Reports whether crash collection is enabled for the given app by settling the task
            // with a map.
            17 -> {
                val plugin = first as CrashReportingPlugin
                val taskCompletionSource = second as TaskCompletionSource<Any?>
                val firebaseApp = third as FirebaseApp
                try {
                    val map = HashMap<String, Any?>()
                    // Only the app whose name equals "[DEFAULT]" gets the key; any other app
                    // receives an empty map as its result, and the value is always read through
                    // FirebaseApp.getInstance() rather than the passed app.
                    if (firebaseApp.name == "[DEFAULT]") {
                        map.put(
                            "isCrashlyticsCollectionEnabled",
                            CrashReportingPlugin.isCollectionEnabled(plugin, FirebaseApp.getInstance())
                        )
                    }
                    taskCompletionSource.setResult(map)
                } catch (e: Exception) {
                    taskCompletionSource.setException(e)
                }
            }

            // Applies the "enabled" argument to crash collection and replies with the resulting
            // collection state.
            18 -> {
                val plugin = first as CrashReportingPlugin
                val arguments = second as Map<*, *>
                val taskCompletionSource = third as TaskCompletionSource<Any?>
                try {
                    val value = arguments["enabled"]
                    // A missing "enabled" entry throws here and a non-Boolean value fails the cast
                    // below; both are caught and turned into a failed task, so collection is left
                    // unchanged.
                    Objects.requireNonNull(value)
                    val enabled = value as Boolean
                    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled)
                    val map = HashMap<String, Any?>()
                    map.put(
                        "isCrashlyticsCollectionEnabled",
                        CrashReportingPlugin.isCollectionEnabled(plugin, FirebaseApp.getInstance())
                    )
                    taskCompletionSource.setResult(map)
                } catch (e: Exception) {
                    taskCompletionSource.setException(e)
                }
            }

            // Branches 19 and 20 forward to static helpers; branch 20 passes the same service both
            // as the receiver and as the third argument.
            19 -> CrashlyticsCore.logException(first as CrashlyticsCore, second as Throwable, third as Map<*, *>)

            20 -> ApplicationService.runWhenInForeground(first as ApplicationService, second as Runnable, third as ApplicationService)

            // Starts loading the emoji font through the device's font provider, using the given
            // pool for the load and its callbacks.
            21 -> {
                val loadRequest = first as FontLoadRequest
                val callback = second as LoadCallback
                val threadPoolExecutor = third as ThreadPoolExecutor
                try {
                    val fontConfig = FontProviderLookup.find(loadRequest.context)
                    if (fontConfig == null) {
                        // Thrown so that the missing-provider case follows the same failure path
                        // as any other error in the catch below.
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val loader = fontConfig.loader
                    // The executor is set under the loader's lock so other users of the loader see
                    // the new executor together with any state guarded by that lock.
                    synchronized(loader.lock) {
                        loader.executor = threadPoolExecutor
                    }
                    fontConfig.loader.load(ExecutorLoadCallback(callback, threadPoolExecutor))
                } catch (e: Throwable) {
                    callback.onFailed(e)
                    threadPoolExecutor.shutdown()
                }
            }

            // Forwards a client certificate request to the Dart side over a message channel, but
            // only when the proxy is registered in the instance manager.
            22 -> {
                val proxy = first as WebViewClientProxy
                val webView = second as WebView
                val clientCertRequest = third as ClientCertRequest
                val callback = ResultCallback(12)
                val registrar = proxy.api.registrar
                if (!registrar.instanceManager.containsInstance(proxy)) {
                    ChannelErrors.create(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    BasicMessageChannel<Any?>(
                        registrar.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                        registrar.codec()
                    ).send(listOf(proxy, webView, clientCertRequest), ReplyHandler(callback, 21))
                }
            }

            // Same pattern as branch 22, for the request-loading callback on its own channel name.
            23 -> {
                val proxy = first as WebViewClientProxy
                val webView = second as WebView
                val request = third as WebResourceRequest
                val callback = ResultCallback(12)
                val registrar = proxy.api.registrar
                if (!registrar.instanceManager.containsInstance(proxy)) {
                    ChannelErrors.create(
                        "missing-instance-error",
                        "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    BasicMessageChannel<Any?>(
                        registrar.messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                        registrar.codec()
                    ).send(listOf(proxy, webView, request), ReplyHandler(callback, 22))
                }
            }

            // Creates the audio device switcher once, stores it on the controller, and starts it
            // on the first run only.
            24 -> {
                val controller = first as AudioDeviceController
                val listener = second as DeviceChangeListener
                val selectedDevices = (third as DeviceSelection).devices
                var switcher = controller.switcher
                if (switcher == null) {
                    val context: Context = controller.context
                    val logger = AudioLogger(1)
                    // On Android 12 (API 31) and later the switcher uses communication-device APIs
                    // with a scanner that posts to the main looper; older versions use the legacy
                    // switcher.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val switchSettings = SwitchSettings(false)
                        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        val focusController = FocusController(context, switchSettings, audioManager, logger)
                        val handler = Handler(Looper.getMainLooper())
                        val scanner = DeviceScanner(audioManager, handler, switchSettings)
                        switcher = CommunicationDeviceSwitcher(
                            context, logger, scanner, switchSettings, selectedDevices, focusController, 0
                        )
                    } else {
                        switcher = LegacyDeviceSwitcher(context, false, logger, selectedDevices)
                    }
                    // The device-change listener is bound only when the switcher is created, so
                    // later runs with a different listener leave the first binding in place.
                    AudioDeviceController.bindListener(switcher, listener)
                    switcher.setListener(AudioFocusListener(7))
                    controller.switcher = switcher
                }
                // The started flag makes start and the initial device selection happen once; if
                // the switcher already existed but was never started, it is started here with this
                // run's selection.
                if (!controller.started) {
                    switcher.start()
                    switcher.selectDevices(selectedDevices)
                    controller.started = true
                }
            }

            // Asks the audio module to stop recording and always answers the channel result on the
            // main handler, either with success or with the caught error.
            25 -> {
                val module = first as JavaAudioDeviceModule
                val mainHandler = (second as RecordingHandler).mainHandler
                val result = third as MethodChannel.Result
                try {
                    module.requestStopRecording()
                    mainHandler.post(PostedReply(5, result))
                } catch (e: Throwable) {
                    mainHandler.post(ErrorPoster(result, e, 0))
                }
            }

            // Branches 26, 27 and else forward to static helpers; the two EGL cases pass a latch
            // that the helper receives alongside the listener being removed.
            26 -> ExternalParser.extractMetadata(first as ExternalParser, second as InputStream, third as Metadata)

            27 -> EglRenderer.removeFrameListener(first as EglRenderer, second as CountDownLatch, third as EglRenderer.FrameListener)

            else -> EglRenderer.removeRenderListener(first as EglRenderer, second as CountDownLatch, third as EglRenderer.RenderListener)
        }
    }
}
