package ru.fenvolia.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.fenvolia.app.R

/**
 * Theme (light / dark / system) and the network check switch, under a navy bar with a back glyph.
 */
@Composable
fun SettingsScreen(
    themeMode: ThemeMode,
    onThemeChange: (ThemeMode) -> Unit,
    networkCheck: Boolean,
    onNetworkCheckChange: (Boolean) -> Unit,
    onBack: () -> Unit,
) {
    val barColor = if (LocalIsDarkTheme.current) MaterialTheme.colorScheme.surface else colorResource(R.color.textit_navy)
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column {
            Surface(color = barColor, shadowElevation = 4.dp) {
                Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                    val backLabel = stringResourceCompat(R.string.settings_back)
                    Box(
                        Modifier
                            .padding(start = 12.dp)
                            .size(40.dp)
                            .clip(CircleShape)
                            .clickable(onClick = onBack)
                            .semantics { contentDescription = backLabel },
                        contentAlignment = Alignment.Center,
                    ) {
                        // A left chevron.
                        Canvas(Modifier.size(18.dp)) {
                            val stroke = size.width * 0.16f
                            drawLine(Color.White, Offset(size.width * 0.7f, 0f), Offset(size.width * 0.25f, size.height / 2f), stroke, StrokeCap.Round)
                            drawLine(Color.White, Offset(size.width * 0.25f, size.height / 2f), Offset(size.width * 0.7f, size.height), stroke, StrokeCap.Round)
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResourceCompat(R.string.settings_title),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }
            Column(Modifier.padding(16.dp)) {
                Text(stringResourceCompat(R.string.settings_theme_title), style = MaterialTheme.typography.titleMedium)
                listOf(
                    ThemeMode.LIGHT to R.string.settings_theme_light,
                    ThemeMode.DARK to R.string.settings_theme_dark,
                    ThemeMode.SYSTEM to R.string.settings_theme_system,
                ).forEach { (mode, label) ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onThemeChange(mode) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = mode == themeMode, onClick = { onThemeChange(mode) })
                        Text(stringResourceCompat(label))
                    }
                }
                Spacer(Modifier.height(24.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResourceCompat(R.string.settings_network_check_title), style = MaterialTheme.typography.titleMedium)
                        Text(
                            stringResourceCompat(R.string.settings_network_check_hint),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Switch(checked = networkCheck, onCheckedChange = onNetworkCheckChange)
                }
            }
        }
    }
}
