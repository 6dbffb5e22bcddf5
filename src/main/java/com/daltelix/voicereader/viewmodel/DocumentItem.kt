/*
 * Pairs the display name of one document with the Uri it is read from.
 */
package com.daltelix.voicereader.viewmodel

import android.net.Uri

data class DocumentItem(
    val name: String,
    val uri: Uri
)
