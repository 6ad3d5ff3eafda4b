package ru.fenvolia.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.fenvolia.app.R
import ru.fenvolia.app.RecordingRow

/**
 * The Records tab: the merged list of server and local recordings with a badge each, the states
 * around it (loading, empty, offline with the saved list), and the round red record control.
 */
@Composable
fun RecordingsListScreen(
    rows: List<RecordingRow>,
    loading: Boolean,
    error: String?,
    startFailed: Boolean,
    permissionDenied: Boolean,
    onRetry: () -> Unit,
    onRecord: () -> Unit,
    onGrant: () -> Unit,
) {
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(Modifier.fillMaxSize()) {
            if (permissionDenied) {
                Notice(stringResourceCompat(R.string.permission_rationale), stringResourceCompat(R.string.permission_grant), onGrant)
            }
            if (startFailed) Notice(stringResourceCompat(R.string.recordings_list_start_error))
            if (error != null) {
                Notice(stringResourceCompat(R.string.recordings_list_error), stringResourceCompat(R.string.recordings_list_retry), onRetry)
            }
            when {
                rows.isEmpty() && loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colorResource(R.color.textit_navy))
                }
                rows.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResourceCompat(R.string.recordings_list_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 112.dp)) {
                    items(rows, key = { it.id }) { row ->
                        RecordingRowItem(row)
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                }
            }
        }
        RecordButton(onRecord, Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp))
    }
}

@Composable
private fun Notice(text: String, action: String? = null, onAction: () -> Unit = {}) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        if (action != null) {
            Spacer(Modifier.height(8.dp))
            Button(onClick = onAction) { Text(action) }
        }
    }
}

@Composable
private fun RecordingRowItem(row: RecordingRow) {
    // One badge: an upload underway first, then where the recording is.
    val (badge, badgeColor) = when {
        row.isUploading -> R.string.recordings_list_badge_uploading to colorResource(R.color.textit_red)
        row.isServerPresent && row.isLocalPresent -> R.string.recordings_list_badge_synced to colorResource(R.color.textit_navy)
        row.isLocalPresent -> R.string.recordings_list_badge_local to colorResource(R.color.textit_red_deep)
        else -> R.string.recordings_list_badge_server to colorResource(R.color.textit_navy_deep)
    }
    val date = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(Date(row.createdAtMillis))
    // Minutes and seconds, e.g. 125.0 seconds gives "2:05".
    val duration = row.durationSeconds?.toLong()?.let { " · %d:%02d".format(it / 60, it % 60) }.orEmpty()
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(row.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
        Text(date + duration, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(
            stringResourceCompat(badge),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(badgeColor).padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}

/** A round red button with a white dot, the usual sign for "record". */
@Composable
private fun RecordButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val label = stringResourceCompat(R.string.recording_screen_title)
    Box(
        modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(colorResource(R.color.textit_red))
            .clickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(28.dp)) { drawCircle(Color.White) }
    }
}
