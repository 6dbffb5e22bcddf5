/*
 * Records a played document's name, its last-played time as text and an optional Uri.
 */
package com.daltelix.voicereader.viewmodel

import android.net.Uri

data class HistoryItem(
    val name: String,
    val lastPlayedAt: String,
    val uri: Uri? = null
)
