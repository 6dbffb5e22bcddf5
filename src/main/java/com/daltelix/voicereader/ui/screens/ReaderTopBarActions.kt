/*
 * Adds a button to a top-bar row that opens a dropdown with two entries. One launches a multi-file
 * picker limited to plain text, Markdown, PDF and Word documents, and the other launches a folder
 * picker. Menu visibility lives in caller-owned MutableState, so it survives recomposition, and
 * each entry hides the menu before launching its picker.
 */
package com.daltelix.voicereader.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ReaderTopBarActions(
    sourceMenuExpanded: MutableState<Boolean>,
    filePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>
) {
    Box {
        IconButton(onClick = { sourceMenuExpanded.value = true }) { Text("打开") }
        // expanded reads the shared state, so writing false in any handler, including a tap
        // outside through onDismissRequest, hides the menu on the next recomposition.
        DropdownMenu(
            expanded = sourceMenuExpanded.value,
            onDismissRequest = { sourceMenuExpanded.value = false }
        ) {
            DropdownMenuItem(
                text = { Text("Open file") },
                onClick = {
                    sourceMenuExpanded.value = false
                    filePicker.launch(
                        arrayOf(
                            "text/plain",
                            "text/markdown",
                            "application/pdf",
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                        )
                    )
                },
                leadingIcon = { }
            )
            // Launching with null gives the folder picker no starting location.
            DropdownMenuItem(
                text = { Text("Open folder") },
                onClick = {
                    sourceMenuExpanded.value = false
                    folderPicker.launch(null)
                },
                leadingIcon = { }
            )
        }
    }
}
