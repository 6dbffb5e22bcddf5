/*
 * Draws the single-screen UI from the view model's state and turns each click into a view model
 * call with the context. ReaderScreen picks files or a folder through the document pickers, keeps
 * read access to them, and passes on the resulting DocumentItem lists. It then shows the home page
 * with the queue and history, or the reader page with the sentence list, playback controls,
 * sliders, presets, voice and engine menus, and sleep timer. Errors and the resume and speech-help
 * dialogs are drawn over both pages from flags in the state.
 */
package com.daltelix.voicereader.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import com.daltelix.voicereader.R
import com.daltelix.voicereader.data.DocumentParser
import com.daltelix.voicereader.viewmodel.DocumentItem
import com.daltelix.voicereader.viewmodel.ReaderState
import com.daltelix.voicereader.viewmodel.ReaderViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Reading style presets: name, speed and pitch. */
private val readingStyles = listOf(
    Triple("自然阅读", 0.96f, 1.0f),
    Triple("沉稳讲述", 0.85f, 0.9f),
    Triple("快速浏览", 1.4f, 1.05f)
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderScreen(viewModel: ReaderViewModel) {
    val state = viewModel.state
    val context = LocalContext.current
    // Open flag of the source menu, held here and passed down to the top bar actions.
    val sourceMenuExpanded = remember { mutableStateOf(false) }
    // A cancelled pick gives an empty list, which still reaches selectDocuments.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        // Documents are reopened later from history and the stored queue, so read access is kept.
        uris.forEach {
            context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        viewModel.selectDocuments(context, uris.map {
            // Display name from the provider, else the URI's last path segment, else an empty
            // name.
            DocumentItem(DocumentFile.fromSingleUri(context, it)?.name ?: it.lastPathSegment.orEmpty(), it)
        })
    }
    // A cancelled folder pick gives null and changes nothing.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Only direct children are listed, keeping files with a supported extension in the order
        // the provider returns them; subfolders are not searched.
        val documents = DocumentFile.fromTreeUri(context, uri)?.listFiles().orEmpty()
            .filter { it.isFile && DocumentParser.isSupportedFileName(it.name.orEmpty()) }
            .map { DocumentItem(it.name.orEmpty(), it.uri) }
        viewModel.selectFolder(context, uri, documents)
    }

    // The title is the app name on the home page and the open file's name while reading, cut to
    // one line.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(if (state.showHomePage) stringResource(R.string.app_name) else state.fileName, maxLines = 1) },
            navigationIcon = { ShowHomeNavigationIcon(state, viewModel, context) },
            actions = { ReaderTopBarActions(sourceMenuExpanded, filePicker, folderPicker) }
        )
    }) { padding ->
        Column(Modifier.padding(padding).padding(horizontal = 16.dp)) {
            // An error row with a close button that clears the error through the view model.
            state.errorMessage?.let { message ->
                Row {
                    Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = viewModel::clearError) { Text("关闭") }
                }
            }
            // Any nonzero speech error code offers a way to the system's engine setup.
            if (state.ttsErrorCode != 0) {
                TextButton(onClick = { viewModel.openTtsInstallIntent(context) }) { Text("设置语音引擎") }
            }
            // showHomePage alone decides which page fills the rest of the column.
            if (state.showHomePage) HomePage(state, viewModel, context) else ReaderPage(state, viewModel, context)
        }
    }

    // resumeIndex is zero-based and shown one-based, e.g. 4 reads as 第 5 句. Dismissing outside the
    // dialog and the start-over button call the same method.
    if (state.showResumeDialog) {
        AlertDialog(
            onDismissRequest = viewModel::dismissResumeDialog,
            confirmButton = { TextButton(onClick = { viewModel.resumePlayback(context) }) { Text("继续阅读") } },
            dismissButton = { TextButton(onClick = viewModel::dismissResumeDialog) { Text("从头开始") } },
            title = { Text("继续上次的进度？") },
            text = { Text("上次读到第 ${state.resumeIndex + 1} 句。") }
        )
    }
    // Has only an acknowledge button; the text tells the user to install a Chinese engine and
    // reopen the app.
    if (state.needsTtsHelp) {
        AlertDialog(
            onDismissRequest = viewModel::dismissTtsHelpDialog,
            confirmButton = { TextButton(onClick = viewModel::dismissTtsHelpDialog) { Text("知道了") } },
            title = { Text("语音引擎不可用") },
            text = { Text("请在系统设置中安装并启用支持中文的文字转语音引擎，然后重新打开应用。") }
        )
    }
}

/**
 * The reopen button shows only when a saved queue exists and states its size; each history row
 * reopens its document.
 */
@Composable
private fun HomePage(state: ReaderState, viewModel: ReaderViewModel, context: Context) {
    LazyColumn {
        if (state.documentQueue.isNotEmpty()) {
            item {
                TextButton(onClick = { viewModel.loadDocuments(context, state.documentQueue) }) {
                    Text("打开上次的文档（${state.documentQueue.size} 篇）")
                }
            }
        }
        item { Text("历史记录", style = MaterialTheme.typography.titleMedium) }
        items(state.history) { item ->
            ListItem(
                headlineContent = { Text(item.name) },
                supportingContent = { Text(item.lastPlayedAt) },
                modifier = Modifier.clickable { viewModel.openHistory(context, item) }
            )
        }
    }
}

/**
 * Declared on ColumnScope so the sentence list can take weight(1f) and leave the controls their
 * natural height below it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.ReaderPage(state: ReaderState, viewModel: ReaderViewModel, context: Context) {
    if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
    // Keyed on the index, so each change restarts the effect and cancels a scroll still running.
    // The range check skips an index with no item, such as 0 with no sentences.
    val listState = rememberLazyListState()
    LaunchedEffect(state.currentSentenceIndex) {
        if (state.currentSentenceIndex in state.sentences.indices) listState.animateScrollToItem(state.currentSentenceIndex)
    }
    LazyColumn(Modifier.weight(1f), listState) {
        // The current sentence is highlighted, and tapping any sentence plays from it.
        itemsIndexed(state.sentences) { index, sentence ->
            val current = index == state.currentSentenceIndex
            Text(
                sentence,
                Modifier.fillMaxWidth()
                    .background(if (current) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                    .clickable { viewModel.playFrom(context, index) }
                    .padding(8.dp)
            )
        }
    }
    // Only one of play and pause is shown, chosen by isPlaying.
    FlowRow {
        TextButton(onClick = { viewModel.previousDocument(context) }) { Text("上一篇") }
        TextButton(onClick = { viewModel.skipBackward(context) }) { Text("上一句") }
        if (state.isPlaying) TextButton(onClick = { viewModel.pause(context) }) { Text("暂停") }
        else TextButton(onClick = { viewModel.play(context) }) { Text("播放") }
        TextButton(onClick = { viewModel.stop(context) }) { Text("停止") }
        TextButton(onClick = { viewModel.skipForward(context) }) { Text("下一句") }
        TextButton(onClick = { viewModel.nextDocument(context) }) { Text("下一篇") }
    }
    // Two decimals in the default locale, e.g. 0.96 shows as 语速 0.96. The slider calls setSpeed on
    // every drag step within 0.5 to 2.
    Text("语速 %.2f".format(state.speed))
    Slider(state.speed, { viewModel.setSpeed(context, it) }, valueRange = 0.5f..2f)
    Text("音调 %.2f".format(state.pitch))
    // Same range as speed. The service turns a pitch change into the style 自定义, which matches no
    // preset chip.
    Slider(state.pitch, { viewModel.setPitch(context, it) }, valueRange = 0.5f..2f)
    FlowRow {
        // A chip is selected only while the state's style name equals its preset name; a click
        // sends name, speed and pitch together.
        readingStyles.forEach { (name, speed, pitch) ->
            FilterChip(
                selected = state.readingStyle == name,
                onClick = { viewModel.applyReadingStyle(context, name, speed, pitch) },
                label = { Text(name) }
            )
        }
        // 智能优选 is offered first, using the same string as key and label, as every voice name does.
        ChoiceMenu("声音：${state.currentVoiceName}", (listOf("智能优选") + state.availableVoices).map { it to it }) {
            viewModel.setVoice(context, it)
        }
        // Engine choices are (package, label) pairs, so the package name is what gets sent.
        ChoiceMenu("引擎：${state.currentEngineLabel}", state.availableEngines) { viewModel.selectEngine(context, it) }
        // Each button starts a timer of that many minutes; in the service a new timer replaces any
        // running one.
        listOf(15, 30, 60).forEach { minutes ->
            TextButton(onClick = { viewModel.setSleepTimer(context, minutes) }) { Text("${minutes}分钟后停止") }
        }
        if (state.sleepTimerEndTime > 0) {
            // Shows the end time as hours and minutes, only while a timer is set.
            Text("定时至 " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(state.sleepTimerEndTime)))
            TextButton(onClick = { viewModel.cancelSleepTimer(context) }) { Text("取消定时") }
        }
    }
}

/** A button showing the current choice; it opens a menu of (key, label) choices. */
@Composable
private fun ChoiceMenu(label: String, choices: List<Pair<String, String>>, onChoice: (String) -> Unit) {
    // Each menu keeps its own open flag.
    val expanded = remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded.value = true }) { Text(label) }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            // The menu closes before the choice is passed on.
            choices.forEach { (key, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = {
                    expanded.value = false
                    onChoice(key)
                })
            }
        }
    }
}
