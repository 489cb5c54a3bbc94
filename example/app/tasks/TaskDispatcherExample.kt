/*
 * Drives TaskDispatcher the way its callers do: each case builds one with a target object, an
 * argument, a task number and a fourth value, calls run, then prints what changed on the target
 * side. Case 3 writes to a byte stream, case 18 completes a TaskCompletionSource, and case 24 goes
 * to an audio controller whose devices are faked through Robolectric's AudioManager shadow.
 */
package app.tasks

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import reporting.CrashReportingPlugin
import rtc.AudioDeviceController
import rtc.DeviceChangeListener
import rtc.DeviceSelection
import streaming.MessageSender
import java.io.ByteArrayOutputStream

// What TaskDispatcher's callers do: build a task on their values, run it, read what it changed.
@RunWith(RobolectricTestRunner::class)
class TaskDispatcherExample {
    @Test
    fun run() {
        // Collects whatever the sender writes, so it can be printed as text.
        val out = ByteArrayOutputStream()
        TaskDispatcher(MessageSender(out), "OPTIONS * RTSP/1.0\r\n".toByteArray(), 3, null).run()
        println("task 3 (send): output holds ${out.toString().trim()}")

        FirebaseApp.initializeApp("[DEFAULT]")
        val tcs = TaskCompletionSource<Any?>()
        TaskDispatcher(CrashReportingPlugin(), mapOf("enabled" to false), 18, tcs).run()
        // task.result throws while the task is incomplete, so this line needs tcs completed before
        // run returns.
        println("task 18 (crash collection): ${tcs.task.result}")

        val context = RuntimeEnvironment.getApplication()
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        shadowOf(audio).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        )
        val controller = AudioDeviceController(context)
        val listener = DeviceChangeListener { println("task 24 (audio devices): reported $it") }
        // The wired headset is listed first but is not among the devices made available above.
        val wanted = DeviceSelection(listOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER))
        TaskDispatcher(controller, listener, 24, wanted).run()
        println("task 24 (audio devices): ${controller.switcher?.javaClass?.simpleName} started=${controller.started}, " +
            "communication device type ${audio.communicationDevice?.type}")
    }
}
