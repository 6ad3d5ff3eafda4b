/*
 * Holds one recording's list entry, merging server fields, local file fields and presence and
 * upload flags.
 */
package ru.fenvolia.app

data class RecordingRow(
    val id: String,
    val title: String,
    val createdAtMillis: Long,
    val durationSeconds: Double?,
    val serverStatus: String?,
    val isServerPresent: Boolean,
    val isLocalPresent: Boolean,
    val isUploading: Boolean,
    val localAudioPath: String?,
    val hasServerAudio: Boolean
)
