/*
 * Covers document selection in ReaderViewModel: opening a folder, stepping through a queue of
 * documents, restoring state in a fresh view model, and reopening from history. awaitLoad() is
 * called before any check on loaded sentences.
 */
package com.daltelix.voicereader

import android.net.Uri
import com.daltelix.voicereader.viewmodel.HistoryItem
import com.daltelix.voicereader.viewmodel.ReaderViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReaderViewModelTest : HostTest() {

    @Test
    fun folderOpensItsFirstDocumentOrSaysItIsEmpty() {
        vm.selectFolder(app, Uri.parse("content://tree/empty"), emptyList())
        assertEquals("没有找到支持的文档。", vm.state.errorMessage)
        vm.clearError()
        assertNull(vm.state.errorMessage)
        // A.txt is listed second yet opens first, so the first document is chosen by name, not by
        // list order.
        vm.selectFolder(app, Uri.parse("content://tree/docs"), listOf(file("b.md", "# 乙"), file("A.txt", "甲。")))
        awaitLoad()
        assertEquals("A.txt", vm.state.fileName)
        assertEquals(listOf("甲。"), vm.state.sentences)
    }

    @Test
    fun queueStepsThroughDocumentsAndIsReopenedFromHome() {
        open(file("b.txt", "乙。"), file("a.txt", "甲。"))
        vm.previousDocument(app)
        assertEquals("a.txt", vm.state.fileName)
        vm.nextDocument(app)
        awaitLoad()
        deliver()
        assertEquals("b.txt", vm.state.fileName)
        // Moving to the next document continues speaking, so its sentence reaches the engine.
        assertEquals(listOf("乙。"), shadowOf(tts).spokenTextList)
        vm.nextDocument(app)
        // nextDocument on the last document keeps the index at 1.
        assertEquals(1, vm.state.currentDocumentIndex)

        val restarted = ReaderViewModel()
        restarted.restoreLastSelection(app)
        // Without active playback a restored view model shows the home page but keeps the queue.
        assertTrue(restarted.state.showHomePage)
        restarted.loadDocuments(app, restarted.state.documentQueue)
        assertEquals(listOf("a.txt", "b.txt"), restarted.state.documentQueue.map { it.name })
    }

    @Test
    fun historyReopensADocumentOrSaysItIsGone() {
        open(file("a.txt", "甲。"))
        vm.showHome(app)
        val item = vm.state.history.single()
        assertTrue(vm.state.showHomePage)
        vm.openHistory(app, item)
        awaitLoad()
        assertFalse(vm.state.showHomePage)
        assertEquals(listOf("甲。"), vm.state.sentences)
        // A history entry that no longer resolves to a document yields an error instead of a load.
        vm.openHistory(app, HistoryItem("gone.txt", "", null))
        assertEquals("历史文档已不可用，请重新选择文件。", vm.state.errorMessage)
    }
}
