/*
 * Shows a navigation button that sends the reader to its home page, but only while that page is
 * not already showing.
 */
package com.daltelix.voicereader.ui.screens

import android.content.Context
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.daltelix.voicereader.viewmodel.ReaderState
import com.daltelix.voicereader.viewmodel.ReaderViewModel

@Composable
internal fun ShowHomeNavigationIcon(
    state: ReaderState,
    viewModel: ReaderViewModel,
    context: Context
) {
    // Returning early emits nothing, which leaves the navigation slot empty.
    if (state.showHomePage) return
    IconButton(onClick = { viewModel.showHome(context) }) { Text("首页") }
}
