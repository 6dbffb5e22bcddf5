/*
 * Exercises the reader's playback path under Robolectric. Each test opens text through the view
 * model, drives ReaderViewModel calls with the app context, then calls deliver() before checking
 * vm.state, the shadowed engine's spoken list, the posted notification and saved preferences. The
 * spoken list records only what reached the engine, so it shows how far playback got. With the
 * progress listener cleared by holdSentence, no sentence is reported finished, so pause, skip,
 * timer and notification actions can be checked mid-read.
 */
package com.daltelix.voicereader

import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.daltelix.voicereader.viewmodel.ReaderViewModel
import java.time.Duration
import java.util.Locale
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class PlaybackServiceTest : HostTest() {

    /**
     * A getter, so every read fetches the shadow's current list rather than a snapshot.
     */
    private val spoken get() = shadowOf(tts).spokenTextList

    /** Keeps the current sentence "being spoken", as a long sentence would. */
    private fun holdSentence() = tts.setOnUtteranceProgressListener(null)

    @Test
    fun readsSentencesInOrderToTheEnd() {
        // The text splits at 。, ！ and the line break, and the trailing "三" with no end mark is
        // still its own sentence.
        open(file("a.txt", "一。二！\n三"))
        vm.play(app)
        deliver()
        assertEquals(listOf("一。", "二！", "三"), spoken)
        // After the last sentence the index stays at 2 instead of going back to 0.
        assertEquals(2, vm.state.currentSentenceIndex)
        assertFalse(vm.state.isPlaying)
        // Progress is stored as JSON under a key derived from the file name, so a substring check
        // on the index is enough here.
        assertTrue(prefs.getString(PlaybackService.progressKey("a.txt"), "")!!.contains("\"idx\":2"))
        assertEquals("a.txt", JSONArray(prefs.getString("history", "[]")).getJSONObject(0).getString("name"))
    }

    @Test
    fun pauseSkipAndPlayFromStayInsideTheText() {
        open(file("a.txt", "一。二。三。"))
        holdSentence()
        vm.play(app)
        vm.pause(app)
        deliver()
        assertTrue(vm.state.isPaused)
        // Three skips on a three-sentence text stop at index 2, never past the end.
        repeat(3) { vm.skipForward(app) }
        deliver()
        assertEquals(2, vm.state.currentSentenceIndex)
        // Skipping back three times clamps at 0, and playFrom(3) is out of range for indices 0 to
        // 2, so nothing starts.
        repeat(3) { vm.skipBackward(app) }
        vm.playFrom(app, 3)
        deliver()
        assertEquals(0, vm.state.currentSentenceIndex)
        assertFalse(vm.state.isPlaying)
        vm.playFrom(app, 1)
        deliver()
        assertTrue(vm.state.isPlaying)
        // "一。" comes from the first play before the pause, and "二。" from playFrom(1).
        assertEquals(listOf("一。", "二。"), spoken)
    }

    @Test
    fun failedTtsInitReachesTheReaderAndHelpDialog() {
        vm.initTts(app)
        deliver()
        initTts(TextToSpeech.ERROR)
        assertEquals(TextToSpeech.ERROR, vm.state.ttsErrorCode)
        assertNotNull(vm.state.errorMessage)
        // startActivity now fails when no activity resolves the intent, so the install intent
        // cannot launch and the help dialog flag is expected instead.
        shadowOf(app).checkActivities(true)
        vm.openTtsInstallIntent(app)
        assertTrue(vm.state.needsTtsHelp)
        vm.dismissTtsHelpDialog()
        assertFalse(vm.state.needsTtsHelp)
    }

    @Test
    fun speedPitchAndStyleAreAppliedAndReported() {
        open(file("a.txt", "一。"))
        vm.setSpeed(app, 1.5f)
        vm.setPitch(app, 1.2f)
        deliver()
        // The engine keeps rate and pitch in this private Bundle scaled by 100, so 1.5f reads as
        // 150 and 1.2f as 120.
        val params = TextToSpeech::class.java.getDeclaredField("mParams")
            .apply { isAccessible = true }.get(tts) as Bundle
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
        assertEquals(120, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH))
        assertEquals(1.5f, vm.state.speed)
        // Setting speed or pitch by hand switches the style label to the custom one.
        assertEquals("自定义", vm.state.readingStyle)
        vm.applyReadingStyle(app, "沉稳讲述", 0.85f, 0.9f)
        deliver()
        // The style's pitch 0.9f reads as 90 in the same Bundle object fetched above.
        assertEquals(90, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH))
        assertEquals("沉稳讲述", vm.state.readingStyle)
    }

    @Test
    fun sleepTimerPausesPlaybackUnlessCancelled() {
        open(file("a.txt", "一。二。"))
        holdSentence()
        // A timer cancelled before play must not fire, even after two minutes of main-looper time.
        vm.setSleepTimer(app, 1)
        vm.cancelSleepTimer(app)
        vm.play(app)
        deliver()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(vm.state.isPlaying)
        vm.setSleepTimer(app, 1)
        deliver()
        // A pending one-minute timer shows a positive end time, and after two minutes it has
        // paused playback and reset the end time to 0.
        assertTrue(vm.state.sleepTimerEndTime > 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(vm.state.isPaused)
        assertEquals(0L, vm.state.sleepTimerEndTime)
    }

    @Test
    fun voiceAndEngineChoices() {
        // Registered before opening, so the voice list the state reports includes it.
        ShadowTextToSpeech.addVoice(Voice("zh-voice", Locale.CHINA, Voice.QUALITY_HIGH, 0, false, emptySet()))
        open(file("a.txt", "一。"))
        assertEquals(listOf("zh-voice"), vm.state.availableVoices)
        vm.setVoice(app, "zh-voice")
        deliver()
        assertEquals("zh-voice", shadowOf(tts).currentVoice.name)
        // The old instance is kept to check it is shut down when the engine changes.
        val first = tts
        vm.selectEngine(app, "com.example.unknown")
        deliver()
        assertTrue(shadowOf(first).isShutdown)
        assertEquals("系统默认", vm.state.currentEngineLabel)
        assertEquals("智能优选", vm.state.currentVoiceName)
    }

    @Test
    fun notificationButtonsControlPlayback() {
        open(file("a.txt", "一。二。"))
        holdSentence()
        vm.play(app)
        deliver()
        val manager = app.getSystemService(NotificationManager::class.java)
        // single() also asserts that exactly one notification is posted.
        val actions = shadowOf(manager).allNotifications.single().actions
        assertEquals(listOf("暂停", "停止"), actions.map { it.title })
        // Sending the first action's PendingIntent acts like tapping pause.
        actions[0].actionIntent.send()
        deliver()
        assertTrue(vm.state.isPaused)
        vm.stop(app)
        deliver()
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        assertNull(PlaybackService.activeContent)
    }

    @Test
    fun reopeningOffersToResumeAtTheSavedSentence() {
        // commit() writes synchronously, so the saved index 2 (the third sentence) is present
        // before the file is opened.
        prefs.edit().putString(PlaybackService.progressKey("a.txt"), "{\"idx\":2}").commit()
        open(file("a.txt", "一。二。三。"))
        assertTrue(vm.state.showResumeDialog)
        vm.resumePlayback(app)
        deliver()
        assertEquals(listOf("三。"), spoken)
        assertFalse(vm.state.showResumeDialog)
    }

    @Test
    fun restartAdoptsThePlayingDocument() {
        open(file("a.txt", "一。二。"))
        holdSentence()
        vm.play(app)
        deliver()
        // A new view model takes over the document the service is still playing and skips the home
        // page.
        val restarted = ReaderViewModel()
        restarted.restoreLastSelection(app)
        assertEquals(listOf("一。", "二。"), restarted.state.sentences)
        assertEquals(0, restarted.state.currentDocumentIndex)
        assertFalse(restarted.state.showHomePage)
    }
}
