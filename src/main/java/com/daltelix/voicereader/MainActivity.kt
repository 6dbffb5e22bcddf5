/*
 * Hosts the reader screen: on creation it has the view model start speech and restore the last
 * selection, asks for notification permission on Android 13 and later, then shows ReaderScreen.
 */
package com.daltelix.voicereader

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.daltelix.voicereader.ui.screens.ReaderScreen
import com.daltelix.voicereader.viewmodel.ReaderViewModel

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so a recreated activity gets the same instance and runs both
     * setup calls on it again.
     */
    private val viewModel: ReaderViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.initTts(this)
        viewModel.restoreLastSelection(this)
        // The playback notification only shows once the user allows notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        setContent { MaterialTheme { ReaderScreen(viewModel) } }
    }
}
