package ru.fenvolia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.fenvolia.app.R

// Label content of the retry button.
private val retryLabelLambda: @Composable RowScope.() -> Unit = {
    Text(
        stringResourceCompat(R.string.recording_screen_retry),
    )
}
