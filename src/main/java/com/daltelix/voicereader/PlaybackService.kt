/*
 * Runs reading as a started service driven by intents: onStartCommand strips the action prefix,
 * changes its fields, reapplies speed and pitch to the engine and calls update. update stores an
 * ActiveContent snapshot, refreshes the foreground notification when sentences are loaded, and
 * broadcasts the whole state as JSON. TextToSpeech callbacks are posted to the main-looper
 * handler, so they change fields on the same thread as onStartCommand. Each sentence is spoken
 * under the utterance id s plus its index. Its completion advances the index, and every move
 * writes progress to shared preferences under the file name.
 */
package com.daltelix.voicereader

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.daltelix.voicereader.data.ChineseTextProcessor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Reads the loaded text aloud, a sentence an utterance, and broadcasts its state after every change. */
class PlaybackService : Service() {

    /**
     * Read-only snapshot of the loaded text and position, rebuilt by update and published through
     * activeContent.
     */
    class ActiveContent(
        val fileName: String,
        val text: String,
        val sentences: List<String>,
        val currentIndex: Int,
        val isPlaying: Boolean,
        val isPaused: Boolean
    )

    /**
     * Main-looper handler: speech callbacks are posted here and sleepTimer is scheduled on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    /**
     * Engine package passed to TextToSpeech; null selects the system default engine.
     */
    private var enginePkg: String? = null
    /**
     * True only after a successful init whose setLanguage result is LANG_AVAILABLE or better;
     * speakCurrent says nothing while it is false.
     */
    private var ttsReady = false
    /**
     * 0 when ready, otherwise the setLanguage result or the failed init status, e.g.
     * LANG_MISSING_DATA (-1).
     */
    private var ttsErrorCode = 0
    private var error: String? = null
    private var fileName = ""
    private var text = ""
    private var sentences: List<String> = emptyList()
    /**
     * Current sentence. PLAY_FROM checks it against sentences.indices, skip clamps it, and
     * onSentenceDone advances it only below sentences.size, so it stays in range while a text is
     * loaded.
     */
    private var index = 0
    private var isPlaying = false
    /**
     * Both false means stopped or finished; isPaused is set only by pause.
     */
    private var isPaused = false
    private var speed = 0.96f
    private var pitch = 1.0f
    private var readingStyle = "自然阅读"
    /**
     * Wall-clock end of the sleep timer in milliseconds, 0 when none is set.
     */
    private var sleepTimerEndTime = 0L
    /**
     * When no Chinese voice carries this name, applyVoice takes the highest-quality one instead.
     */
    private var voiceName = "智能优选"
    private var engines: List<Pair<String, String>> = emptyList()
    private var engineLabel = "系统默认"

    /**
     * Fires once: it clears the end time and pauses, which does nothing if reading has already
     * stopped, then broadcasts.
     */
    private val sleepTimer = Runnable {
        sleepTimerEndTime = 0
        pause()
        update()
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Actions arrive as com.daltelix.voicereader.X and are matched on X, so
        // com.daltelix.voicereader.PLAY becomes PLAY. A null or unknown action only runs the
        // common tail below.
        when (intent?.action?.removePrefix("com.daltelix.voicereader.")) {
            "INIT_TTS" -> ensureTts()
            "LOAD" -> load(
                intent.getStringExtra("text").orEmpty(),
                intent.getStringExtra("file_name").orEmpty(),
                intent.getStringExtra("source_uri").orEmpty()
            )
            "PLAY" -> play()
            "PAUSE" -> pause()
            "PLAY_FROM" -> intent.getIntExtra("start_index", -1).takeIf { it in sentences.indices }
                ?.let { moveTo(it); play() }
            "SKIP_FORWARD" -> skip(1)
            "SKIP_BACKWARD" -> skip(-1)
            "STOP_SERVICE" -> {
                // Saves the position first, and only when a text is loaded.
                if (sentences.isNotEmpty()) saveProgress()
                isPlaying = false
                isPaused = false
                sleepTimerEndTime = 0
                // The broadcast comes before release, so observers see the stopped state while the
                // voice list still reflects the live engine.
                broadcastState()
                release()
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
                // Returning here skips the common tail, whose update would call startForeground
                // again and put the notification back.
                return START_NOT_STICKY
            }
            "SET_SPEED" -> speed = intent.getFloatExtra("speed", speed)
            "SET_PITCH" -> {
                pitch = intent.getFloatExtra("pitch", pitch)
                // A manual pitch leaves the presets, so no preset name matches readingStyle any
                // more.
                readingStyle = "自定义"
            }
            "SET_STYLE" -> {
                readingStyle = intent.getStringExtra("style_name") ?: readingStyle
                speed = intent.getFloatExtra("speed", speed)
                pitch = intent.getFloatExtra("pitch", pitch)
            }
            "SET_VOICE" -> {
                voiceName = intent.getStringExtra("voice_name") ?: voiceName
                applyVoice()
            }
            "SELECT_ENGINE" -> selectEngine(intent.getStringExtra("engine_pkg"))
            "SET_SLEEP_TIMER" -> {
                // Converts minutes to milliseconds, e.g. 30 gives 1,800,000. A missing extra gives
                // 0, which pauses on the next loop pass.
                val ms = intent.getIntExtra("sleep_minutes", 0) * 60_000L
                // Removing first keeps at most one pending timer, so a new choice replaces the old
                // one.
                handler.removeCallbacks(sleepTimer)
                handler.postDelayed(sleepTimer, ms)
                sleepTimerEndTime = System.currentTimeMillis() + ms
            }
            "CANCEL_SLEEP_TIMER" -> {
                handler.removeCallbacks(sleepTimer)
                sleepTimerEndTime = 0
            }
        }
        // Every command reapplies rate and pitch, so the speed, pitch and style actions reach the
        // engine without their own calls.
        tts?.setSpeechRate(speed)
        tts?.setPitch(pitch)
        // Every command ends in a broadcast, even an unknown one.
        update()
        return START_NOT_STICKY
    }

    /**
     * Builds an engine only while tts is null; release and selectEngine clear it so the next call
     * builds a fresh one. The init result and onDone are both posted to handler because the engine
     * may call them off the main thread.
     */
    private fun ensureTts() {
        if (tts != null) return
        tts = TextToSpeech(this, { status -> handler.post { onTtsInit(status) } }, enginePkg).apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) {
                    handler.post { onSentenceDone(utteranceId) }
                }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {}
            })
        }
    }

    /**
     * Ignores a result that arrives after release cleared the engine.
     */
    private fun onTtsInit(status: Int) {
        val engine = tts ?: return
        // On success the setLanguage result becomes the language code; on failure the init status
        // is used in its place, so one number covers both cases.
        val language = if (status == TextToSpeech.SUCCESS) engine.setLanguage(Locale.CHINESE) else status
        ttsReady = status == TextToSpeech.SUCCESS && language >= TextToSpeech.LANG_AVAILABLE
        ttsErrorCode = if (ttsReady) 0 else language
        error = when {
            ttsReady -> null
            // Init worked but Chinese is missing or unsupported; the message carries the
            // setLanguage code.
            status == TextToSpeech.SUCCESS -> "语音引擎缺少中文语音数据（$language）。"
            else -> "语音引擎初始化失败（$status）。"
        }
        // The installed engine list is read even when init failed, so the engine menu can still
        // offer another engine.
        engines = engine.engines.orEmpty().map { it.name to it.label }
        if (ttsReady) {
            engine.setSpeechRate(speed)
            engine.setPitch(pitch)
            applyVoice()
            // play may have run before the engine was ready, when speakCurrent did nothing; this
            // speaks that sentence now.
            if (isPlaying) speakCurrent()
        }
        update()
    }

    /**
     * Voices whose language is Chinese, best quality first. The list is empty while the engine is
     * missing or reports no voices.
     */
    private fun chineseVoices() = tts?.voices.orEmpty()
        .filter { it.locale.language == Locale.CHINESE.language }
        .sortedByDescending { it.quality }

    private fun applyVoice() {
        if (!ttsReady) return
        val engine = tts ?: return
        // A named voice that the engine has wins; otherwise the best voice for Chinese is taken.
        val voices = chineseVoices()
        (voices.firstOrNull { it.name == voiceName } ?: voices.firstOrNull())?.let { engine.voice = it }
    }

    /**
     * Switching engines builds a new TextToSpeech. isPlaying is kept, so onTtsInit resumes the
     * current sentence once the new engine is ready. The voice is reset because voice names differ
     * between engines.
     */
    private fun selectEngine(pkg: String?) {
        tts?.shutdown()
        tts = null
        ttsReady = false
        enginePkg = pkg?.takeIf { it.isNotBlank() }
        // Looked up in the list from the previous engine's init. A null, blank or unknown package
        // gets the default label.
        engineLabel = engines.firstOrNull { it.first == enginePkg }?.second ?: "系统默认"
        voiceName = "智能优选"
        ensureTts()
    }

    /**
     * Replaces the text and starts at sentence 0 without playing or saving progress; update in the
     * tail publishes the change.
     */
    private fun load(newText: String, name: String, uri: String) {
        tts?.stop()
        text = newText
        fileName = name
        sentences = ChineseTextProcessor.splitSentences(newText)
        index = 0
        isPlaying = false
        isPaused = false
        // History is rebuilt newest first: the new entry, then every old entry with a different
        // name, so reopening a file moves it to the front instead of adding a duplicate.
        val history = JSONArray().put(
            JSONObject().put("name", name)
                .put("time", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date()))
                .put("uri", uri)
        )
        // Stored as a JSON array string in the same preferences file as the progress entries.
        val old = JSONArray(prefs().getString("history", "[]"))
        for (i in 0 until old.length()) {
            old.optJSONObject(i)?.takeIf { it.optString("name") != name }?.let { history.put(it) }
        }
        prefs().edit().putString("history", history.toString()).apply()
    }

    /**
     * Does nothing with no text. ensureTts covers a service started without INIT_TTS or after
     * release.
     */
    private fun play() {
        if (sentences.isEmpty()) return
        ensureTts()
        isPlaying = true
        isPaused = false
        speakCurrent()
    }

    private fun pause() {
        // Only a playing reader can pause, so isPaused marks a stop made here rather than the end
        // of the text.
        if (!isPlaying) return
        tts?.stop()
        isPlaying = false
        isPaused = true
        // Saves so that a later resume starts at this sentence.
        saveProgress()
    }

    private fun skip(step: Int) {
        if (sentences.isEmpty()) return
        // Clamped at both ends, e.g. index 0 with step -1 stays 0 and, while playing, repeats
        // sentence 0.
        moveTo((index + step).coerceIn(sentences.indices))
        if (isPlaying) speakCurrent()
    }

    private fun moveTo(newIndex: Int) {
        index = newIndex
        // Every move is written at once, sentence by sentence.
        saveProgress()
    }

    private fun speakCurrent() {
        // QUEUE_FLUSH cuts off the sentence being spoken. The id ties a completion to an index:
        // after a skip from 3 to 4, a late onDone for s3 does not match s4 and is ignored.
        if (ttsReady) tts?.speak(sentences[index], TextToSpeech.QUEUE_FLUSH, null, "s$index")
    }

    private fun onSentenceDone(utteranceId: String?) {
        // Drops stale completions and any that arrive after a pause.
        if (!isPlaying || utteranceId != "s$index") return
        if (index + 1 < sentences.size) {
            moveTo(index + 1)
            speakCurrent()
        } else {
            // End of text: the index stays on the last sentence and both flags clear, which reads
            // as finished rather than paused.
            isPlaying = false
            isPaused = false
        }
        update()
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    /**
     * Drops the timer, engine and published snapshot; the loaded text and position fields stay.
     */
    private fun release() {
        handler.removeCallbacks(sleepTimer)
        tts?.shutdown()
        tts = null
        ttsReady = false
        activeContent = null
    }

    private fun prefs() = getSharedPreferences("voice_reader_progress", Context.MODE_PRIVATE)

    /**
     * Stored as JSON such as {"idx":4} under progress_ plus the file name, so files with the same
     * name share one entry.
     */
    private fun saveProgress() {
        prefs().edit().putString(progressKey(fileName), JSONObject().put("idx", index).toString()).apply()
    }

    private fun update() {
        // showNotification reads sentences[index], so nothing is shown or snapshotted before a
        // text is loaded.
        if (sentences.isNotEmpty()) {
            activeContent = ActiveContent(fileName, text, sentences, index, isPlaying, isPaused)
            showNotification()
        }
        broadcastState()
    }

    /**
     * The full state goes out each time, restricted to this app's package. org.json drops a key
     * that is put with null, so error is absent, not null, when there is none.
     */
    private fun broadcastState() {
        val json = JSONObject()
            .put("fileName", fileName)
            .put("currentSentenceIndex", index)
            .put("isPlaying", isPlaying)
            .put("isPaused", isPaused)
            .put("speed", speed.toDouble())
            .put("pitch", pitch.toDouble())
            .put("readingStyle", readingStyle)
            .put("sleepTimerEndTime", sleepTimerEndTime)
            .put("ttsReady", ttsReady)
            .put("ttsErrorCode", ttsErrorCode)
            .put("error", error)
            .put("availableVoices", JSONArray(chineseVoices().map { it.name }))
            .put("currentVoiceName", voiceName)
            .put("availableEngines", JSONArray(engines.map {
                JSONObject().put("packageName", it.first).put("label", it.second)
            }))
            .put("currentEngineLabel", engineLabel)
        sendBroadcast(
            Intent("com.daltelix.voicereader.STATE_CHANGED").setPackage(packageName)
                .putExtra("state_json", json.toString())
        )
    }

    private fun showNotification() {
        // The action button sends PAUSE while playing and PLAY otherwise, matching its icon and
        // label.
        val toggle = if (isPlaying) "PAUSE" else "PLAY"
        // Ongoing only while playing; tapping it opens MainActivity.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(fileName)
            .setContentText(sentences[index])
            .setOngoing(isPlaying)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
                )
            )
            .addAction(
                if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play_arrow,
                if (isPlaying) "暂停" else "播放",
                serviceIntent(toggle)
            )
            .addAction(R.drawable.ic_stop, "停止", serviceIntent("STOP_SERVICE"))
            .build()
        // Called on every update, which keeps the service in the foreground and replaces the
        // notification. The media-playback type must also be declared for this service in the
        // manifest.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
    }

    /**
     * One PendingIntent per action, told apart by request code and action, each starting this
     * service with the prefixed action that onStartCommand expects.
     */
    private fun serviceIntent(action: String): PendingIntent = PendingIntent.getService(
        this, action.hashCode(),
        Intent(this, PlaybackService::class.java).setAction("com.daltelix.voicereader.$action"),
        PendingIntent.FLAG_IMMUTABLE
    )

    companion object {
        private const val CHANNEL_ID = "playback"
        private const val NOTIFICATION_ID = 1

        /** The content being read, for an activity that starts while the service plays. */
        @Volatile
        var activeContent: ActiveContent? = null
            // Only the service assigns it, in update and release.
            private set

        // Public so other code can find the saved position of a file, e.g. b.txt maps to
        // progress_b.txt.
        fun progressKey(fileName: String): String = "progress_$fileName"
    }
}
