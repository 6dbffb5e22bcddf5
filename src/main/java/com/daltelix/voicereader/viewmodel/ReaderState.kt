/*
 * Holds one immutable snapshot of the reader: loaded text and its sentences, playback position and
 * flags, speed, pitch and style, engine and voice choices, errors, history and the document queue.
 */
package com.daltelix.voicereader.viewmodel

/**
 * A default-constructed state starts on the home page with no text, every index at -1, speech not
 * yet ready and the sleep timer end at 0.
 */
data class ReaderState(
    val fileName: String = "",
    val text: String = "",
    val sentences: List<String> = emptyList(),
    val currentSentenceIndex: Int = -1,
    val isPlaying: Boolean = false,
    val isPaused: Boolean = false,
    val speed: Float = 0.96f,
    val pitch: Float = 1.0f,
    val readingStyle: String = "自然阅读",
    val sleepTimerEndTime: Long = 0,
    val errorMessage: String? = null,
    val isLoading: Boolean = false,
    val ttsReady: Boolean = false,
    val ttsErrorCode: Int = 0,
    val needsTtsHelp: Boolean = false,
    val showResumeDialog: Boolean = false,
    val resumeIndex: Int = -1,
    val availableVoices: List<String> = emptyList(),
    val currentVoiceName: String = "智能优选",
    val availableEngines: List<Pair<String, String>> = emptyList(),
    val currentEngineLabel: String = "系统默认",
    val history: List<HistoryItem> = emptyList(),
    val documentQueue: List<DocumentItem> = emptyList(),
    val currentDocumentIndex: Int = -1,
    val showHomePage: Boolean = true
)
