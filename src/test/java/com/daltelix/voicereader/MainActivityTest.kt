/*
 * Drives the real MainActivity through picking a text file. The document picker result is faked
 * and both sentences must appear. After the service handles the load, the home page must list the
 * file in its history.
 */
package com.daltelix.voicereader

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : HostTest() {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensAPickedFileAndGoesBackHomeToItsHistory() {
        rule.onNodeWithText("历史记录").assertExists()
        rule.onNodeWithText("打开").performClick()
        rule.onNodeWithText("Open file").performClick()
        val activity = shadowOf(rule.activity)
        val picked = file("b.txt", "第一句。第二句！")
        // Drains started activities until it reaches the document picker request.
        val request = generateSequence { activity.nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked.uri))
        rule.waitUntil { rule.onAllNodesWithText("第二句！").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("第一句。").assertExists()
        // Lets the service load the text and write its history entry.
        deliver()
        rule.onNodeWithText("首页").performClick()
        rule.onNodeWithText("b.txt").assertExists()
    }
}
