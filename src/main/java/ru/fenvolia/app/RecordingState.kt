/*
 * Lists the recorder's states as a closed set: idle, recording, paused, uploading, done, or an
 * error carrying its message.
 */
package ru.fenvolia.app

sealed class RecordingState {
    data object Idle : RecordingState()
    data class Recording(val startedAtMillis: Long, val pausedMillis: Long = 0) : RecordingState()
    data class Paused(val startedAtMillis: Long, val pausedAtMillis: Long, val pausedMillis: Long) : RecordingState()
    data object Uploading : RecordingState()
    data object Done : RecordingState()
    data class Error(val message: String) : RecordingState()
}
