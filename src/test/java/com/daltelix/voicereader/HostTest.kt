/*
 * Gives tests a real ReaderViewModel and one PlaybackService driven by hand. Robolectric records
 * the startService calls and deliver feeds them to the service, while idle runs the tasks that
 * both post to the main looper.
 */
package com.daltelix.voicereader

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.daltelix.voicereader.viewmodel.DocumentItem
import com.daltelix.voicereader.viewmodel.ReaderViewModel
import java.io.File
import java.util.Locale
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

/** Runs ReaderViewModel against a PlaybackService, doing the host's part that Robolectric leaves out. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Built directly, not through an activity.
     */
    val vm = ReaderViewModel()
    /**
     * Created by the first deliver and destroyed after each test.
     */
    var service: ServiceController<PlaybackService>? = null
    /**
     * The most recently created engine, which is the service's.
     */
    val tts: TextToSpeech get() = ShadowTextToSpeech.getLastTextToSpeechInstance()
    val prefs get() = app.getSharedPreferences("voice_reader_progress", 0)

    @After
    fun destroyService() {
        service?.destroy()
    }

    fun file(name: String, text: String) =
        DocumentItem(name, Uri.fromFile(File(app.filesDir, name).apply { writeText(text) }))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Hands each intent that startService recorded to the one PlaybackService, in order. */
    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // The first intent builds and creates the service; later ones reuse it, and each is
            // followed by startCommand.
            service = (service?.withIntent(intent)
                ?: Robolectric.buildService(PlaybackService::class.java, intent).create()).startCommand(0, 0)
        }
        idle()
    }

    /**
     * Polls until the view model finishes loading, running main-looper tasks between sleeps.
     */
    fun awaitLoad() {
        while (vm.state.isLoading) {
            Thread.sleep(5)
            idle()
        }
    }

    fun initTts(status: Int = TextToSpeech.SUCCESS) {
        // Marks Chinese available so setLanguage succeeds, then fires the init callback by hand
        // and runs the posted onTtsInit.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE)
        shadowOf(tts).onInitListener.onInit(status)
        idle()
    }

    /** Starts as MainActivity does, opens the documents and lets the service load the first one. */
    fun open(vararg documents: DocumentItem) {
        vm.initTts(app)
        vm.selectDocuments(app, documents.toList())
        awaitLoad()
        // deliver must come before initTts, because the engine exists only once the service has
        // handled its intents.
        deliver()
        initTts()
    }
}
