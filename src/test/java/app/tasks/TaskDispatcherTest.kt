/*
 * Robolectric tests that run TaskDispatcher one task id at a time and check what each id does to
 * real or shadowed platform and library objects. Each test builds those objects, runs one or more
 * ids through t, and asserts the state left behind or what a callback, task, result or messenger
 * received. Some tasks answer through the main looper or an executor thread, so those tests idle
 * the looper or wait on the executor before asserting. Static state that tests change is put back
 * after each test.
 */
package app.tasks

import analytics.AnalyticsCollector
import android.content.Intent
import android.content.pm.*
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioManager
import android.media.AudioTrack
import android.net.Uri
import android.os.*
import android.view.View
import android.webkit.*
import android.widget.FrameLayout
import androidx.camera.core.ImageProcessor
import androidx.camera.core.impl.utils.MappingRedirectableLiveData
import androidx.camera.core.processing.*
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.video.internal.audio.*
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.fragment.app.*
import androidx.fragment.app.DefaultSpecialEffectsController.*
import androidx.lifecycle.LiveData
import androidx.work.WorkRequest
import androidx.work.impl.*
import androidx.work.impl.utils.futures.SettableFuture
import auth.*
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.collect.ImmutableList
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.*
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import com.onesignal.core.internal.application.impl.ApplicationService
import common.LoadCallback
import devices.*
import emoji.FontLoadRequest
import instances.InstanceManager
import io.flutter.plugin.common.*
import media.Timeline
import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers
import org.webrtc.EglRenderer
import org.webrtc.audio.JavaAudioDeviceModule
import output.TrackReleaser
import playback.TrackReleaseListener
import reporting.CrashReportingPlugin
import rtc.*
import source.PeriodId
import streaming.*
import tracking.AnalyticsHandler
import webview.*
import java.io.*
import java.lang.reflect.Proxy
import java.security.*
import java.security.cert.*
import java.util.UUID
import java.util.concurrent.*
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val main = Looper.getMainLooper()

    /**
     * Builds a dispatcher from two arguments, a task id and a third argument, and runs it at once
     * on the test thread; anything the task posts elsewhere runs later.
     */
    private fun t(a: Any?, b: Any?, id: Int, c: Any?) = TaskDispatcher(a, b, id, c).run()

    @After
    fun reset() {
        // FirebaseApp keeps its apps in a static map, so clearing it lets the next test initialize
        // the same app names again.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FirebaseApp::class.java, "apps").clear()
        // Task 18 turns collection off, and the other tests expect it on.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        // The release counter and executor are static and would otherwise carry into the next
        // test.
        TrackReleaser.pendingReleases = 0
        TrackReleaser.releaseExecutor = null
    }

    @Test
    fun queue0KeepsPeriodsOnEmptyQueue() {
        val (a, b) = PeriodId("a") to PeriodId("b")
        // The timeline holds the uids "a" and "b", the same uids the two PeriodIds wrap.
        val q = PeriodQueue(AnalyticsCollector(PlayerImpl(Timeline(listOf("a", "b")), 1)))
        val tr = q.analyticsCollector.queueTracker
        fun state() = listOf(tr.queue, tr.playingPeriod, tr.readingPeriod, tr.currentPeriod, tr.timelines.keys)
        // Runs with a queue of a then b and current id b; the test expects the queue in order, a
        // as the playing period, b as reading and current, and both ids in the timeline map.
        t(q, ImmutableList.builder<Any>().add(a).add(b), 0, b)
        assertEquals(listOf(listOf(a, b), a, b, b, setOf(a, b)), state())
        // empty queue; a new lookup would find no current period
        t(q, ImmutableList.builder<Any>(), 0, PeriodId("c"))
        // Only the queue is emptied; playing, reading, current and the timeline map keep their
        // earlier values.
        assertEquals(listOf(listOf<Any>(), a, b, b, setOf(a, b)), state())
    }

    @Test
    fun release1ShutsExecutorAtZero() {
        val got = mutableListOf<Int>()
        val ex = Executors.newSingleThreadExecutor()
        // Two releases are pending: the first run leaves one, so the executor must stay; the
        // second brings the count to zero and must shut it down and clear the field.
        TrackReleaser.pendingReleases = 2
        TrackReleaser.releaseExecutor = ex
        val track = AudioTrack.Builder().build()
        val l = TrackReleaseListener { got += it }
        t(track, Handler(main), 1, l)
        // The listener hears of the release through the handler, so event 5 only arrives once the
        // main looper is idled.
        shadowOf(main).idle()
        assertEquals(listOf(5), got)
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
        assertFalse(ex.isShutdown || TrackReleaser.releaseExecutor == null)
        // The shutdown happens within run itself; this second release's listener event is not
        // awaited.
        t(track, Handler(main), 1, l)
        assertTrue(ex.isShutdown)
        assertNull(TrackReleaser.releaseExecutor)
    }

    @Test
    fun transport2MarksTracksOnlyWithListener() {
        val p = StreamPeriod(StreamClient())
        val s = StreamSession(p)
        val l = InterleavedListener {}
        fun ch(x: InterleavedListener?) = object : DataChannel {
            override fun interleavedListener() = x
            override fun channelId() = 3
        }
        // A channel with no interleaved listener has its own socket, so only the transport is set;
        // the period's one session now has a transport, so the period becomes prepared while
        // tracksChanged stays false.
        t(TrackLoadTask(TrackLoadable(s)), "tcp", 2, ch(null))
        assertEquals(listOf("tcp", true, false), listOf(s.transport, p.prepared, p.tracksChanged))
        // With a listener, it is registered under the channel's id 3 in the client's message
        // channel, and tracksChanged is set.
        t(TrackLoadTask(TrackLoadable(s)), "udp", 2, ch(l))
        assertSame(l, p.client.messageChannel.interleavedListeners[3])
        assertTrue(p.tracksChanged)
    }

    @Test
    fun send3DropsWriteFailure() {
        val out = ByteArrayOutputStream()
        // The bytes reach the sender's stream unchanged.
        t(MessageSender(out), byteArrayOf(1, 2), 3, null)
        assertArrayEquals(byteArrayOf(1, 2), out.toByteArray())
        // A write that throws IOException must not escape run; finishing the test is the only
        // check.
        t(MessageSender(object : OutputStream() {
            override fun write(b: Int) = throw IOException()
        }), byteArrayOf(1), 3, null)
    }

    @Test
    fun firebase4And17To19() {
        val fa = FirebaseAnalytics()
        val t4 = TaskCompletionSource<Any?>()
        // Task 4 sets the user id and completes the task with success.
        t(AnalyticsHandler(fa), "u", 4, t4)
        assertEquals("u", fa.userId)
        assertTrue(t4.task.isSuccessful)

        val plugin = CrashReportingPlugin()
        fun tcs() = TaskCompletionSource<Any?>()
        val off = mapOf("isCrashlyticsCollectionEnabled" to false)
        // Before any app exists, a missing enabled key and a non-boolean value each end up as the
        // task's exception, NullPointerException and ClassCastException, rather than being thrown
        // from run.
        val bad = listOf(mapOf<String, Any>(), mapOf("enabled" to 1)).map { tcs().apply { t(plugin, it, 18, this) }.task.exception }
        assertTrue(bad[0] is NullPointerException && bad[1] is ClassCastException)
        FirebaseApp.initializeApp("[DEFAULT]")
        val t18 = tcs()
        // Once the default app exists, setting enabled to false answers with the resulting flag.
        t(plugin, mapOf("enabled" to false), 18, t18)
        assertEquals(off, t18.task.result)
        val t17 = tcs()
        // Task 17 reports the flag for the default app; for any other app, x here, the answer is
        // an empty map.
        t(plugin, t17, 17, FirebaseApp.getInstance())
        assertEquals(off, t17.task.result)
        val other = tcs()
        t(plugin, other, 17, FirebaseApp.initializeApp("x"))
        assertEquals(mapOf<String, Any>(), other.task.result)

        val core = CrashlyticsCore()
        val err = Exception()
        // The exception is kept as a non-fatal, and custom key values are turned into strings, so
        // 1 becomes "1".
        t(core, err, 19, mapOf("k" to 1))
        assertEquals(listOf(CrashlyticsCore.NonFatal(err, mapOf("k" to "1"))), core.nonFatals)
    }

    @Test
    fun token5() {
        var r: Any? = null
        // Claims are in seconds; exp is past the Int range, so it is a Long.
        val claims = mapOf<String, Any>("exp" to 4000000000L, "iat" to 1, "auth_time" to 2)
        val reply = ResultReply { r = it }.apply { values += "x" }
        val plugin = AuthPlugin(FirebaseAuth(FirebaseUser(GetTokenResult("tok", claims))))
        // The task runs on another thread that is joined, so the reply has been written before r
        // is read.
        thread { t(plugin, reply, 5, false) }.join()
        // Timestamps are the claims times 1000: auth_time 2 gives 2000, iat 1 gives 1000, and exp
        // 4000000000 gives 4000000000000.
        val token = mapOf(
            "token" to "tok", "authTimestamp" to 2000L, "issuedAtTimestamp" to 1000L,
            "expirationTimestamp" to 4000000000000L, "claims" to claims
        )
        // The token map comes ahead of the value the reply already held.
        assertEquals(listOf(token, "x"), r)
        // With no signed-in user, the reply is replaced by a list of code, message and null
        // details, and "x" is gone.
        t(AuthPlugin(FirebaseAuth(null)), reply, 5, false)
        assertEquals(listOf("no-current-user", "No user currently signed in.", null), r)
    }

    @Test
    fun camera6To12() {
        val live = MappingRedirectableLiveData<Any?> { "m$it" }
        val (a, b) = LiveData() to LiveData().apply { value = 1 }
        // Redirecting the mapped data from a to b makes live report b's value 1 through the
        // mapping.
        t(a, live, 6, b)
        assertEquals("m1", live.value)

        val ran = mutableListOf<String>()
        val (ok, no) = Runnable { ran += "run" } to Runnable { ran += "fail" }
        // A processor that can take work runs the first runnable, while a released dual processor
        // runs the failure one, so ran ends with one of each in order.
        t(DefaultSurfaceProcessor(), ok, 7, no)
        t(DualSurfaceProcessor().apply { released = true }, ok, 10, no)
        assertEquals(listOf("run", "fail"), ran)

        val k = CallbackToFutureAdapter.Completer()
        // The processor function maps the request's input 1 to "p1", which completes the
        // completer.
        t(InternalImageProcessor { "p${it.input}" }, ImageProcessor.Request(1), 8, k)
        assertEquals("p1", k.get())

        val n = SurfaceProcessorNode()
        val (i, o) = SurfaceEdge() to SurfaceEdge()
        // Connects input edge i to o and stores o under key "c" in the node's outputs.
        t(n, i, 9, mapOf("c" to o).entries.first())
        assertSame(i, o.input)
        assertSame(o, n.outputs["c"])

        val ex = Executor {}
        val src = AudioSource()
        val cb = object : AudioSource.AudioSourceCallback {}
        // The argument order differs: the source takes the executor and then the callback, while
        // the stream takes the callback and then the executor.
        t(src, ex, 11, cb)
        assertEquals(listOf(ex, cb), listOf(src.executor, src.callback))
        val stream = BufferedAudioStream()
        val scb = object : AudioStream.AudioStreamCallback {}
        t(stream, scb, 12, ex)
        assertEquals(listOf(scb, ex), listOf(stream.callback, stream.executor))
    }

    @Test
    fun fragment13And14() {
        val box = FrameLayout(ctx)
        val child = View(ctx)
        box.addView(child)
        box.startViewTransition(child)
        // Because of startViewTransition, the removed child keeps its parent until the transition
        // ends.
        box.removeView(child)
        var parent: Any? = box
        val op = object : SpecialEffectsController.Operation(null) {
            override fun completeEffect(effect: AnimationEffect) {
                // Records the child's parent at the moment the effect completes.
                parent = child.parent
                super.completeEffect(effect)
            }
        }
        t(box, child, 13, AnimationEffect(AnimationInfo(op)))
        // The task ends the view transition before completing the effect, so the child had already
        // lost its parent, and the effect is taken off the operation.
        assertNull(parent)
        assertTrue(op.effects.isEmpty())

        val asked = mutableListOf<Fragment>()
        fun op() = SpecialEffectsController.Operation(object : Fragment(null) {
            // Records which fragment is asked for its enter transition callback.
            override fun getEnterTransitionCallback() = null.also { asked += this }
        })
        val (into, out) = op() to op()
        t(into, out, 14, TransitionEffect(true))
        t(into, out, 14, TransitionEffect(false))
        // true asks the second operation's fragment and false asks the first's.
        assertEquals(listOf(out.fragment, into.fragment), asked)
    }

    @Test
    fun work15And16() {
        val p = Processor()
        val w = WorkerWrapper()
        p.running += w
        // A future resolved to false records the worker as needing no reschedule and takes it out
        // of the running list.
        t(p, SettableFuture<Any>().apply { set(false) }, 15, w)
        assertEquals(mapOf(w to false), p.needsReschedule)
        assertTrue(p.running.isEmpty())

        val id = UUID.randomUUID()
        val m = WorkManagerImpl().apply { work[id] = WorkRequest(id) }
        val f = SettableFuture<Any>()
        val r = WorkRequest(id)
        // f completes with true, and the new request replaces the stored one with the same id.
        t(f, m, 16, r)
        assertEquals(true, f.get())
        assertSame(r, m.work[id])
    }

    @Test
    fun foreground20AndParser26() {
        val q = ApplicationService()
        val r = Runnable {}
        // The runnable is queued on the third argument's waiting list, not on the first service's.
        t(ApplicationService(), r, 20, q)
        assertEquals(listOf(r), q.waiting)

        val m = Metadata()
        // Only the captured group of the matching line, "3", is stored under key v.
        t(ExternalParser(mapOf("v=(\\d+)".toPattern() to "v")), "a v=3\nb".byteInputStream(), 26, m)
        assertEquals(listOf("3"), m.getValues("v"))
    }

    @Test
    fun font21NeedsSystemProvider() {
        var got: Any? = null
        val cb = object : LoadCallback {
            override fun onLoaded(font: Uri) { got = font }
            override fun onFailed(e: Throwable) { got = e.message }
        }
        // Registers a provider for the emoji-font intent with authority f; the flags decide
        // whether it belongs to a system app.
        fun add(flags: Int) = shadowOf(ctx.packageManager).addResolveInfoForIntent(
            Intent("androidx.content.action.LOAD_EMOJI_FONT"),
            ResolveInfo().apply {
                providerInfo = ProviderInfo().apply { authority = "f"; applicationInfo = ApplicationInfo().also { it.flags = flags } }
            }
        )
        fun pool() = Executors.newFixedThreadPool(1) as ThreadPoolExecutor
        add(0)
        val failed = pool()
        // A provider without FLAG_SYSTEM is refused: the callback gets the failure message, and
        // the load's executor is shut down.
        t(FontLoadRequest(ctx), cb, 21, failed)
        assertEquals("EmojiCompat font provider not available on this device.", got)
        assertTrue(failed.isShutdown)

        add(ApplicationInfo.FLAG_SYSTEM)
        val cursor = RoboCursor().apply { setResults(arrayOf(arrayOf<Any>(7L))) }
        shadowOf(ctx.contentResolver).setCursor(cursor)
        val ex = pool()
        t(FontLoadRequest(ctx), cb, 21, ex)
        // The query runs on the executor's thread and the callback shuts the executor down after
        // reporting, so termination means got is set.
        assertTrue(ex.awaitTermination(5, TimeUnit.SECONDS))
        assertEquals(Uri.parse("content://f/7"), got)
    }

    @Test
    fun webView22And23OnlyForKnownInstance() {
        val sent = mutableListOf<Any?>()
        val messenger = object : BinaryMessenger {
            override fun send(c: String, m: Any?, r: BinaryMessenger.BinaryReply?) {
                sent.addAll(listOf(c, m))
            }
            override fun setMessageHandler(c: String, h: BinaryMessenger.BinaryMessageHandler?) {}
        }
        val im = InstanceManager()
        val px = WebViewClientProxy(WebViewClientApi(ProxyApiRegistrar(messenger, im)))
        val wv = WebView(ctx)
        val cert = object : ClientCertRequest() {
            override fun getKeyTypes() = null
            override fun getPrincipals() = null
            override fun getHost() = null
            override fun getPort() = 0
            override fun proceed(p: PrivateKey?, c: Array<X509Certificate>?) {}
            override fun ignore() {}
            override fun cancel() {}
        }
        // assertEquals on the sent list calls equals on this proxy, so equals answers by identity,
        // and every other call gets the string.
        val req = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { p, m, a ->
            if (m.name == "equals") p === a[0] else "req"
        } as WebResourceRequest
        t(px, wv, 22, cert)
        t(px, wv, 23, req)
        // Until the proxy is a known instance, neither call sends anything.
        assertTrue(sent.isEmpty())
        im.addHostCreatedInstance(px)
        t(px, wv, 22, cert)
        t(px, wv, 23, req)
        val pre = "dev.flutter.pigeon.webview_flutter_android.WebViewClient."
        // Each call sends its pigeon channel name and then a list of the proxy, the web view and
        // the event argument.
        assertEquals(
            listOf(pre + "onReceivedClientCertRequest", listOf(px, wv, cert), pre + "requestLoading", listOf(px, wv, req)),
            sent
        )
    }

    @Test
    fun devices24StartsOnce() {
        val audio = ctx.getSystemService(AudioManager::class.java)!!
        shadowOf(audio).setAvailableCommunicationDevices(
            listOf(TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        )
        val reported = mutableListOf<List<Int>>()
        val c = AudioDeviceController(ctx)
        // At the default SDK, the first run makes a communication-device switcher, starts it and
        // reports the available device types once.
        t(c, DeviceChangeListener { reported += it }, 24, DeviceSelection(listOf(TYPE_BUILTIN_SPEAKER)))
        val s = c.switcher
        assertTrue(s is CommunicationDeviceSwitcher && c.started)
        assertEquals(listOf(listOf(TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER)), reported)
        // A second run keeps the first switcher and its selection, so the speaker stays the
        // communication device.
        t(c, DeviceChangeListener {}, 24, DeviceSelection(listOf(TYPE_BUILTIN_EARPIECE)))
        assertSame(s, c.switcher)
        assertEquals(TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
    }

    @Test
    fun devices24LegacyBelowAndroid12() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is static, so it is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            val c = AudioDeviceController(ctx)
            t(c, DeviceChangeListener {}, 24, DeviceSelection(listOf(TYPE_BUILTIN_SPEAKER)))
            assertTrue(c.switcher is LegacyDeviceSwitcher)
            // On the legacy path, choosing the speaker turns speakerphone on.
            assertTrue(ctx.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun webrtc25And27And99() {
        val got = mutableListOf<Any?>()
        val res = object : MethodChannel.Result {
            override fun success(result: Any?) { got += "ok" }
            override fun error(c: String, m: String?, d: Any?) { got.addAll(listOf(c, m)) }
            override fun notImplemented() {}
        }
        val m = JavaAudioDeviceModule().apply { requestStartRecording() }
        t(m, RecordingHandler(), 25, res)
        // Both stop calls post their answers to the main handler, so nothing arrives until the
        // looper idles; the first stops the requested recording, and the second has none to stop.
        t(m, RecordingHandler(), 25, res)
        assertTrue(got.isEmpty())
        shadowOf(main).idle()
        assertEquals(listOf("ok", "stopRecordingFailed", "no recording to stop"), got)

        val r = EglRenderer()
        val fl = object : EglRenderer.FrameListener {}
        val rl = object : EglRenderer.RenderListener {}
        r.frameListeners += fl
        r.renderListeners += rl
        val latch = CountDownLatch(2)
        // Task 27 removes a frame listener and task 99 a render listener, each counting the latch
        // down once before run returns.
        t(r, latch, 27, fl)
        t(r, latch, 99, rl)
        assertEquals(0L, latch.count)
        assertTrue(r.frameListeners.isEmpty() && r.renderListeners.isEmpty())
    }
}
