/*
 * Holds the reader screen's state in a Compose state holder and turns user actions into explicit
 * intents for PlaybackService. The service reports back through STATE_CHANGED broadcasts, which
 * are merged into that state. A chosen document is parsed on the IO dispatcher and split into
 * sentences. It is then handed to the service with LOAD, and a saved resume position is either
 * offered in a dialog or played from directly. The "voice_reader_progress" preferences are shared
 * with the service: they hold reading history, per-file progress, and the last chosen source (a
 * list of documents or a folder), from which readStoredQueue rebuilds the document queue. The
 * broadcast receiver is registered once on the application context and unregistered in onCleared.
 */
package com.daltelix.voicereader.viewmodel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daltelix.voicereader.PlaybackService
import com.daltelix.voicereader.data.ChineseTextProcessor
import com.daltelix.voicereader.data.DocumentParser
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ReaderViewModel : ViewModel() {

    /**
     * Every change assigns a new ReaderState copy instead of mutating fields, so Compose readers
     * of state see each update as a whole.
     */
    private val stateHolder = mutableStateOf(ReaderState())

    val state: ReaderState
        get() = stateHolder.value

    /**
     * Only the latest parse is tracked; starting another load cancels it so a slow parse cannot
     * overwrite a newer document.
     */
    private var loadJob: Job? = null
    private var receiver: BroadcastReceiver? = null
    /**
     * Kept weakly so the view model does not hold the context alive; onCleared uses it to
     * unregister the receiver.
     */
    private var receiverContext: WeakReference<Context>? = null

    /**
     * The receiver is registered before INIT_TTS is sent, so a state broadcast that the service
     * sends in reply can reach it.
     */
    fun initTts(context: Context) {
        val appContext = context.applicationContext
        registerStateReceiver(appContext)
        loadHistory(appContext)
        // Ask the service to initialize TTS
        sendToService(appContext, "com.daltelix.voicereader.INIT_TTS")
    }

    /**
     * Reads the "history" JSON array. Entries with a blank or missing name are dropped, and a
     * blank uri becomes null. Any parse failure yields an empty list, which replaces the history
     * that was shown.
     */
    fun loadHistory(context: Context) {
        val prefs = context.getSharedPreferences(
            "voice_reader_progress", Context.MODE_PRIVATE
        )
        val history = try {
            val arr = JSONArray(prefs.getString("history", "[]"))
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { obj ->
                    val name = obj.optString("name").takeIf { it.isNotBlank() } ?: return@let null
                    HistoryItem(
                        name = name,
                        lastPlayedAt = obj.optString("time"),
                        uri = obj.optString("uri").takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
        stateHolder.value = state.copy(history = history)
    }

    private fun registerStateReceiver(context: Context) {
        // Registration is idempotent, because both initTts and loadFileInternal call this.
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action != "com.daltelix.voicereader.STATE_CHANGED") return
                intent.getStringExtra("state_json")?.let { parseState(it) }
            }
        }
        receiver = r

        // RECEIVER_NOT_EXPORTED means only broadcasts sent from inside this app are delivered.
        ContextCompat.registerReceiver(
            context,
            r,
            IntentFilter("com.daltelix.voicereader.STATE_CHANGED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverContext = WeakReference(context)
    }

    /**
     * Each field falls back to the current value when its key is absent, so a partial payload
     * changes only the keys it carries. The exception is errorMessage: a missing or blank "error"
     * clears any shown error. Voice and engine lists are kept when their arrays are absent.
     * Malformed JSON is ignored and the state is left unchanged.
     */
    private fun parseState(json: String) {
        try {
            val j = JSONObject(json)
            stateHolder.value = state.copy(
                fileName = j.optString("fileName", state.fileName),
                currentSentenceIndex = j.optInt("currentSentenceIndex", state.currentSentenceIndex),
                isPlaying = j.optBoolean("isPlaying", state.isPlaying),
                isPaused = j.optBoolean("isPaused", state.isPaused),
                speed = j.optDouble("speed", state.speed.toDouble()).toFloat(),
                pitch = j.optDouble("pitch", state.pitch.toDouble()).toFloat(),
                readingStyle = j.optString("readingStyle", state.readingStyle),
                sleepTimerEndTime = j.optLong("sleepTimerEndTime", state.sleepTimerEndTime),
                ttsReady = j.optBoolean("ttsReady", state.ttsReady),
                ttsErrorCode = j.optInt("ttsErrorCode", state.ttsErrorCode),
                errorMessage = j.optString("error").takeIf { it.isNotBlank() },
                availableVoices = j.optJSONArray("availableVoices")?.toStringList()
                    ?: state.availableVoices,
                currentVoiceName = j.optString("currentVoiceName", state.currentVoiceName),
                availableEngines = j.optJSONArray("availableEngines")?.toEngineList()
                    ?: state.availableEngines,
                currentEngineLabel = j.optString("currentEngineLabel", state.currentEngineLabel)
            )
        } catch (_: Exception) {}
    }

    /**
     * An empty selection is ignored. Otherwise the list is stored as the default source and the
     * folder key is removed, so readStoredQueue sees only one source.
     */
    fun selectDocuments(context: Context, documents: List<DocumentItem>) {
        if (documents.isEmpty()) return
        val prefs = context.getSharedPreferences("voice_reader_progress", Context.MODE_PRIVATE)
        val arr = JSONArray()
        documents.forEach { item ->
            arr.put(JSONObject().put("name", item.name).put("uri", item.uri.toString()))
        }
        prefs.edit()
            .putString(PREF_SOURCE_TYPE, SOURCE_DOCUMENTS)
            .putString(PREF_SOURCE_DOCUMENTS, arr.toString())
            .remove(PREF_SOURCE_FOLDER)
            .apply()
        loadDocuments(context, documents)
    }

    /**
     * Stores the tree uri and loads the given documents now. Later restores re-list the folder's
     * current files instead of reusing this list.
     */
    fun selectFolder(context: Context, folderUri: Uri, documents: List<DocumentItem>) {
        context.getSharedPreferences("voice_reader_progress", Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_SOURCE_TYPE, SOURCE_FOLDER)
            .putString(PREF_SOURCE_FOLDER, folderUri.toString())
            .remove(PREF_SOURCE_DOCUMENTS)
            .apply()
        loadDocuments(context, documents)
    }

    /**
     * Returns early when a document is already shown or loading, so the current reading is not
     * replaced.
     */
    fun restoreLastSelection(context: Context) {
        if (state.sentences.isNotEmpty() || state.isLoading) return
        val appContext = context.applicationContext
        val queue = readStoredQueue(appContext)

        // Restore from an active playback session in the service
        val active = PlaybackService.activeContent
        // If the service is playing, its content is adopted instead of the home page being shown.
        // The index is clamped to the sentence range: 120 with 100 sentences becomes 99.
        // currentDocumentIndex is -1 when that file is not in the stored queue.
        if (active != null && active.isPlaying) {
            val idx = queue.indexOfFirst { it.name == active.fileName }
            stateHolder.value = state.copy(
                fileName = active.fileName,
                text = active.text,
                sentences = active.sentences,
                currentSentenceIndex = active.currentIndex.coerceIn(active.sentences.indices),
                isPlaying = active.isPlaying,
                isPaused = active.isPaused,
                documentQueue = queue,
                currentDocumentIndex = idx,
                showHomePage = false
            )
            return
        }
        // With no active playback, the stored queue is shown on the home page with no current
        // document.
        stateHolder.value = state.copy(documentQueue = queue, showHomePage = true, currentDocumentIndex = -1)
    }

    /**
     * Rebuilds the queue from the persisted source. For a document list, entries missing a name or
     * uri are skipped. For a folder, the tree is listed and only files whose names DocumentParser
     * supports are kept, with unnamed files given a fallback name. An absent or unknown source
     * type yields an empty list.
     */
    private fun readStoredQueue(context: Context): List<DocumentItem> {
        val prefs = context.getSharedPreferences("voice_reader_progress", Context.MODE_PRIVATE)
        return when (prefs.getString(PREF_SOURCE_TYPE, null)) {
            SOURCE_DOCUMENTS -> try {
                val arr = JSONArray(prefs.getString(PREF_SOURCE_DOCUMENTS, "[]"))
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { obj ->
                        val name = obj.optString("name")
                        val uri = obj.optString("uri")
                        if (name.isBlank() || uri.isBlank()) null
                        else DocumentItem(name, Uri.parse(uri))
                    }
                }
            } catch (_: Exception) { emptyList() }
            SOURCE_FOLDER -> prefs.getString(PREF_SOURCE_FOLDER, null)?.let { Uri.parse(it) }
                ?.let { DocumentFile.fromTreeUri(context, it) }?.listFiles()
                ?.asSequence()
                ?.filter { it.isFile && DocumentParser.isSupportedFileName(it.name.orEmpty()) }
                ?.map { DocumentItem(it.name ?: "未命名文档", it.uri) }
                ?.toList()
                .orEmpty()
            else -> emptyList()
        }
    }

    /**
     * An empty list only sets an error. Otherwise the queue is sorted by lowercase name, so
     * "b.txt", "A.epub" becomes "A.epub", "b.txt". The first entry then loads without autoplay.
     */
    fun loadDocuments(context: Context, documents: List<DocumentItem>) {
        if (documents.isEmpty()) {
            stateHolder.value = state.copy(errorMessage = "没有找到支持的文档。", isLoading = false)
            return
        }

        val sorted = documents.sortedBy { it.name.lowercase() }
        stateHolder.value = state.copy(
            documentQueue = sorted,
            currentDocumentIndex = 0,
            showHomePage = false
        )

        val first = sorted.first()
        loadFileInternal(context, first.uri, first.name, autoPlay = false)
    }

    /**
     * Clears any previous error and marks loading before the parse starts. DocumentParser.parse
     * returns a Result. Its success or failure is handled after withContext returns, on
     * viewModelScope's main dispatcher.
     */
    private fun loadFileInternal(context: Context, uri: Uri, fileName: String, autoPlay: Boolean) {
        val appContext = context.applicationContext
        registerStateReceiver(appContext)
        loadJob?.cancel()
        stateHolder.value = state.copy(
            isLoading = true,
            errorMessage = null
        )

        loadJob = viewModelScope.launch {
            withContext(Dispatchers.IO) { DocumentParser.parse(appContext, uri, fileName) }
                .onSuccess { text ->
                    loadParsedText(appContext, uri, text, fileName, autoPlay)
                }
                .onFailure { error ->
                    stateHolder.value = state.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "文档解析失败。"
                    )
                }
        }
    }

    /**
     * State is updated before the service is told, so the sentence list is already shown when
     * broadcasts about this document arrive.
     */
    private fun loadParsedText(context: Context, uri: Uri, text: String, title: String, autoPlay: Boolean) {
        val sentences = ChineseTextProcessor.splitSentences(text)
        stateHolder.value = state.copy(
            fileName = title,
            text = text,
            sentences = sentences,
            currentSentenceIndex = 0,
            isLoading = false,
            errorMessage = null
        )

        // LOAD is sent before PLAY or PLAY_FROM. The service therefore receives the text before
        // the command that starts playback.
        sendToService(context, "com.daltelix.voicereader.LOAD") {
            putExtra("text", text)
            putExtra("file_name", title)
            putExtra("source_uri", uri.toString())
        }

        // The saved index is checked against this document's sentence count. With autoPlay,
        // playback resumes there or starts at the beginning. Without autoPlay, a saved position is
        // only offered through the resume dialog.
        val resumeIndex = findResumeIndex(context, title, sentences.size)
        if (autoPlay) {
            if (resumeIndex > 0) playFrom(context, resumeIndex)
            else sendToService(context, "com.daltelix.voicereader.PLAY")
        } else if (resumeIndex > 0) {
            stateHolder.value = state.copy(showResumeDialog = true, resumeIndex = resumeIndex)
        }

        // History is reloaded after the service has been given the document.
        loadHistory(context)
    }

    /**
     * Does nothing at the first queue entry or when there is no current document (-1 - 1 is out of
     * range). Otherwise the current audio is paused and the previous entry loads with autoplay.
     */
    fun previousDocument(context: Context) {
        val target = state.currentDocumentIndex - 1
        if (target !in state.documentQueue.indices) return
        sendToService(context, "com.daltelix.voicereader.PAUSE")
        stateHolder.value = state.copy(currentDocumentIndex = target, showResumeDialog = false)
        val item = state.documentQueue[target]
        loadFileInternal(context, item.uri, item.name, autoPlay = true)
    }

    /**
     * Mirrors previousDocument: at the last entry it returns. Otherwise it pauses and loads the
     * next entry with autoplay.
     */
    fun nextDocument(context: Context) {
        val target = state.currentDocumentIndex + 1
        if (target !in state.documentQueue.indices) return
        sendToService(context, "com.daltelix.voicereader.PAUSE")
        stateHolder.value = state.copy(currentDocumentIndex = target, showResumeDialog = false)
        val item = state.documentQueue[target]
        loadFileInternal(context, item.uri, item.name, autoPlay = true)
    }

    /**
     * Resolves the document from the history item's uri. Failing that, it looks up the name in the
     * stored queue. If both fail, it shows an error and stops.
     */
    fun openHistory(context: Context, item: HistoryItem) {
        val appContext = context.applicationContext
        val document = item.uri?.let { DocumentItem(item.name, it) }
            ?: readStoredQueue(appContext).firstOrNull { it.name == item.name }
            ?: run {
                stateHolder.value = state.copy(errorMessage = "历史文档已不可用，请重新选择文件。")
                return
            }

        // The stored queue is reused only if it contains this uri, so next and previous keep
        // working. Otherwise the queue is just this one document.
        val queue = readStoredQueue(appContext).takeIf { queue -> queue.any { it.uri == document.uri } }
            ?: listOf(document)
        stateHolder.value = state.copy(
            documentQueue = queue,
            currentDocumentIndex = queue.indexOfFirst { it.uri == document.uri },
            showHomePage = false
        )
        loadFileInternal(appContext, document.uri, document.name, autoPlay = false)
    }

    /**
     * Ignored while loading, so an in-flight parse does not finish behind the home page. Any
     * pending resume offer is dropped.
     */
    fun showHome(context: Context) {
        if (state.isLoading) return
        loadHistory(context.applicationContext)
        stateHolder.value = state.copy(showResumeDialog = false, resumeIndex = -1, showHomePage = true)
    }

    /**
     * Reads the progress JSON that the service stores under progressKey(fileName) and takes its
     * "idx" field. Anything outside 1 until sentenceCount returns -1, so index 0 counts as no
     * progress. For example, idx 57 with 40 sentences gives -1.
     */
    private fun findResumeIndex(context: Context, fileName: String, sentenceCount: Int): Int {
        val prefs = context.getSharedPreferences("voice_reader_progress", Context.MODE_PRIVATE)
        val saved = prefs.getString(PlaybackService.progressKey(fileName), null)
        val idx = if (saved != null) {
            try {
                JSONObject(saved).optInt("idx", -1)
            } catch (_: Exception) { -1 }
        } else -1
        return if (idx > 0 && idx < sentenceCount) idx else -1
    }

    /**
     * The index is read before the state is cleared, because clearing resets it to -1.
     */
    fun resumePlayback(context: Context) {
        val idx = state.resumeIndex
        stateHolder.value = state.copy(showResumeDialog = false, resumeIndex = -1)
        if (idx > 0) playFrom(context, idx)
    }

    fun dismissResumeDialog() {
        stateHolder.value = state.copy(showResumeDialog = false, resumeIndex = -1)
    }

    fun play(context: Context) {
        sendToService(context, "com.daltelix.voicereader.PLAY")
    }

    fun pause(context: Context) {
        sendToService(context, "com.daltelix.voicereader.PAUSE")
    }

    fun stop(context: Context) {
        sendToService(context, "com.daltelix.voicereader.STOP_SERVICE")
    }

    fun playFrom(context: Context, index: Int) {
        sendToService(context, "com.daltelix.voicereader.PLAY_FROM") {
            putExtra("start_index", index)
        }
    }

    /**
     * Updated locally right away; a later service broadcast that carries "speed" replaces it.
     */
    fun setSpeed(context: Context, speed: Float) {
        stateHolder.value = state.copy(speed = speed)
        sendToService(context, "com.daltelix.voicereader.SET_SPEED") {
            putExtra("speed", speed)
        }
    }

    fun setSleepTimer(context: Context, minutes: Int) {
        sendToService(context, "com.daltelix.voicereader.SET_SLEEP_TIMER") {
            putExtra("sleep_minutes", minutes)
        }
    }

    fun cancelSleepTimer(context: Context) {
        sendToService(context, "com.daltelix.voicereader.CANCEL_SLEEP_TIMER")
    }

    fun setPitch(context: Context, pitch: Float) {
        // A manual pitch change marks the reading style as the custom one.
        stateHolder.value = state.copy(pitch = pitch, readingStyle = "自定义")
        sendToService(context, "com.daltelix.voicereader.SET_PITCH") {
            putExtra("pitch", pitch)
        }
    }

    fun applyReadingStyle(context: Context, name: String, speed: Float, pitch: Float) {
        stateHolder.value = state.copy(readingStyle = name, speed = speed, pitch = pitch)
        sendToService(context, "com.daltelix.voicereader.SET_STYLE") {
            putExtra("style_name", name)
            putExtra("speed", speed)
            putExtra("pitch", pitch)
        }
    }

    fun setVoice(context: Context, voiceName: String) {
        stateHolder.value = state.copy(currentVoiceName = voiceName)
        sendToService(context, "com.daltelix.voicereader.SET_VOICE") {
            putExtra("voice_name", voiceName)
        }
    }

    fun skipForward(context: Context) {
        sendToService(context, "com.daltelix.voicereader.SKIP_FORWARD")
    }

    fun skipBackward(context: Context) {
        sendToService(context, "com.daltelix.voicereader.SKIP_BACKWARD")
    }

    /**
     * availableEngines holds (package, label) pairs. An unknown package gets the default label,
     * and the voice is reset because voices belong to the engine.
     */
    fun selectEngine(context: Context, packageName: String) {
        val label = state.availableEngines.firstOrNull { it.first == packageName }?.second
            ?: "系统默认"
        stateHolder.value = state.copy(currentEngineLabel = label, currentVoiceName = "智能优选")
        sendToService(context, "com.daltelix.voicereader.SELECT_ENGINE") {
            putExtra("engine_pkg", packageName)
        }
    }

    fun clearError() {
        stateHolder.value = state.copy(errorMessage = null)
    }

    /**
     * If no activity can handle the TTS settings action, or starting it fails, the help dialog
     * flag is set instead.
     */
    fun openTtsInstallIntent(context: Context) {
        try {
            context.startActivity(Intent("com.android.settings.TTS_SETTINGS"))
        } catch (_: Exception) {
            stateHolder.value = state.copy(needsTtsHelp = true)
        }
    }

    fun dismissTtsHelpDialog() {
        stateHolder.value = state.copy(needsTtsHelp = false)
    }

    /**
     * Every command goes to PlaybackService as an explicit startService intent. The optional
     * extras block runs on the intent after its action is set.
     */
    private fun sendToService(context: Context, action: String, extras: (Intent.() -> Unit)? = null) {
        val intent = Intent(context, PlaybackService::class.java).apply {
            this.action = action
            extras?.invoke(this)
        }
        context.startService(intent)
    }

    /**
     * The job is cancelled first so a finishing parse cannot write state or message the service.
     * Unregistering goes through the weak reference, and an IllegalArgumentException from a
     * receiver that is not registered is ignored.
     */
    override fun onCleared() {
        loadJob?.cancel()
        receiver?.let { r ->
            try {
                receiverContext?.get()?.unregisterReceiver(r)
            } catch (_: IllegalArgumentException) {}
        }
        receiver = null
        receiverContext = null
        super.onCleared()
    }

    companion object {
        /**
         * Preference keys for the persisted default source. They live in the same
         * "voice_reader_progress" file as history and progress.
         */
        private const val PREF_SOURCE_TYPE = "default_source_type"
        private const val PREF_SOURCE_DOCUMENTS = "default_source_documents"
        private const val PREF_SOURCE_FOLDER = "default_source_folder"
        private const val SOURCE_DOCUMENTS = "documents"
        private const val SOURCE_FOLDER = "folder"
    }
}

/**
 * Blank strings are dropped, so the list holds only usable voice names.
 */
private fun JSONArray.toStringList(): List<String> {
    return buildList {
        for (i in 0 until length()) {
            optString(i)
                .takeIf(String::isNotBlank)
                ?.let(::add)
        }
    }
}

/**
 * Non-object entries are skipped, and an engine is kept only when both packageName and label are
 * non-blank.
 */
private fun JSONArray.toEngineList(): List<Pair<String, String>> {
    return buildList {
        for (i in 0 until length()) {
            val obj = optJSONObject(i) ?: continue
            val packageName = obj.optString("packageName")
            val label = obj.optString("label")
            if (packageName.isNotBlank() && label.isNotBlank()) {
                add(packageName to label)
            }
        }
    }
}
