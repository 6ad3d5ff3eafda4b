/*
 * Renders the recording flow from a RecordingState: a capture view for live and paused recording,
 * an uploading spinner, an error message with a retry button, and a plain spinner for any other
 * state. The caller owns the state and the amplitude readings and gets user actions back through
 * callbacks; the only state kept here is what the display needs. In the capture view, one effect
 * turns the timestamps into an elapsed-time label, and another turns each new amplitude into a
 * 0..1 sample in a bounded list that Waveform draws as bars. The controls are circles whose icons
 * are drawn as vector glyphs on a small Canvas.
 */
package ru.fenvolia.app.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.fenvolia.app.R
import ru.fenvolia.app.RecordingState

/**
 * Divisor that maps a raw amplitude onto 0..1; for example 7_000 gives 0.5, and anything at or
 * above 14_000 is clamped to 1.
 */
private const val AMPLITUDE_NORMALIZATION_CEILING = 14_000f

/**
 * Largest number of samples kept; once it is reached, the oldest sample is dropped for each new
 * one.
 */
private const val WAVEFORM_HISTORY_SIZE = 48

/**
 * Full-screen recording UI on a navy background (the theme surface in dark mode), with white type
 * and glyph icons drawn on a canvas.
 */
@Composable
fun RecordingScreen(
    state: RecordingState,
    amplitude: Int,
    onTogglePause: () -> Unit,
    onSave: () -> Unit,
    onDiscard: () -> Unit,
    onRetry: () -> Unit,
) {
    val isDark = LocalIsDarkTheme.current
    val background = if (isDark) MaterialTheme.colorScheme.surface else Navy

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = background,
    ) {
        // Recording and Paused share one capture layout; Paused passes amplitude 0 and its own
        // pause timestamp so the timer freezes.
        when (state) {
            is RecordingState.Recording -> CapturingScreen(
                isPaused = false,
                startedAtMillis = state.startedAtMillis,
                pausedAtMillis = null,
                pausedMillis = state.pausedMillis,
                amplitude = amplitude,
                onTogglePause = onTogglePause,
                onSave = onSave,
                onDiscard = onDiscard,
            )

            is RecordingState.Paused -> CapturingScreen(
                isPaused = true,
                startedAtMillis = state.startedAtMillis,
                pausedAtMillis = state.pausedAtMillis,
                pausedMillis = state.pausedMillis,
                amplitude = 0,
                onTogglePause = onTogglePause,
                onSave = onSave,
                onDiscard = onDiscard,
            )

            // Uploading is matched as a single value rather than by type.
            RecordingState.Uploading -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator(color = Color.White)
                Spacer(Modifier.height(16.dp))
                Text(
                    text = stringResourceCompat(R.string.recording_screen_uploading),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            is RecordingState.Error -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = stringResourceCompat(R.string.recording_screen_error),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(16.dp))
                Button(onClick = onRetry) {
                    Text(stringResourceCompat(R.string.recording_screen_retry))
                }
            }

            else -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.White)
            }
        }
    }
}

@Composable
private fun CapturingScreen(
    isPaused: Boolean,
    startedAtMillis: Long,
    pausedAtMillis: Long?,
    pausedMillis: Long,
    amplitude: Int,
    onTogglePause: () -> Unit,
    onSave: () -> Unit,
    onDiscard: () -> Unit,
) {
    val elapsedMillis = remember { mutableLongStateOf(0L) }
    // Restarting on any key change cancels the previous ticking loop, so only one loop updates
    // elapsedMillis at a time.
    LaunchedEffect(isPaused, startedAtMillis, pausedAtMillis, pausedMillis) {
        // While paused, the label is frozen at the pause moment minus earlier paused time; for
        // example, start 10_000, pause at 75_500 and 3_000 ms paused before gives 62_500, shown as
        // 01:02.50.
        if (isPaused && pausedAtMillis != null) {
            elapsedMillis.longValue = (pausedAtMillis - startedAtMillis) - pausedMillis
            return@LaunchedEffect
        }
        // The time is recomputed from the wall clock on each pass rather than by adding 100 ms
        // each time, so a delay that runs late does not make the label drift.
        while (true) {
            val now = System.currentTimeMillis()
            elapsedMillis.longValue = (now - startedAtMillis) - pausedMillis
            // If paused without a pause timestamp, the value is computed once from the current
            // time and the loop stops.
            if (isPaused) break
            delay(100)
        }
    }

    // Rolling window of the most recent normalized amplitudes shown by the waveform.
    val history = remember { mutableStateListOf<Float>() }
    // Keyed on the amplitude value, so a reading equal to the previous one adds no new bar; while
    // paused, nothing is added.
    LaunchedEffect(isPaused, amplitude) {
        if (!isPaused) {
            // Negative readings clamp to 0 and large ones to 1.
            val normalized = (amplitude / AMPLITUDE_NORMALIZATION_CEILING).coerceIn(0f, 1f)
            history.add(normalized)
            // A loop is used instead of a single removal so the list stays within the limit even
            // if it was longer.
            while (history.size > WAVEFORM_HISTORY_SIZE) history.removeAt(0)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = formatElapsed(elapsedMillis.longValue),
            color = Color.White,
            style = MaterialTheme.typography.displaySmall,
        )
        if (isPaused) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResourceCompat(R.string.recording_screen_paused_hint),
                color = Color.White.copy(alpha = 0.75f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // This spacer and the one after the waveform take equal weight, which centers the waveform
        // vertically between the timer and the buttons.
        Spacer(Modifier.weight(1f))

        Waveform(
            isPaused = isPaused,
            samples = history,
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp),
        )

        Spacer(Modifier.weight(1f))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The discard and save buttons appear only while paused, one on each side of the main
            // button.
            if (isPaused) {
                RoundGlyphButton(
                    onClick = onDiscard,
                    diameter = 56.dp,
                    backgroundColor = Color.White.copy(alpha = 0.12f),
                    drawGlyph = { drawCloseGlyph() },
                )
                Spacer(Modifier.size(28.dp))
            }
            RoundGlyphButton(
                onClick = onTogglePause,
                diameter = 84.dp,
                backgroundColor = Red,
                drawGlyph = { if (isPaused) drawPlayGlyph() else drawPauseGlyph() },
            )
            if (isPaused) {
                Spacer(Modifier.size(28.dp))
                RoundGlyphButton(
                    onClick = onSave,
                    diameter = 56.dp,
                    backgroundColor = Color.White.copy(alpha = 0.12f),
                    drawGlyph = { drawCheckGlyph() },
                )
            }
        }
    }
}

@Composable
private fun Waveform(
    isPaused: Boolean,
    samples: List<Float>,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // While paused, a flat line is drawn at mid-height instead of bars, whatever the samples
        // hold.
        if (isPaused) {
            drawLine(
                color = RedDeep,
                start = Offset(0f, size.height / 2f),
                end = Offset(size.width, size.height / 2f),
                strokeWidth = 4.dp.toPx(),
                cap = StrokeCap.Round,
            )
            return@Canvas
        }
        // This return also keeps the spacing division below from dividing by zero.
        if (samples.isEmpty()) return@Canvas

        // Each sample gets an equal slot, and the bar fills 60% of it; with 48 samples over 480
        // px, the slots are 10 px and the bars 6 px wide.
        val barSpacing = size.width / samples.size
        val barWidth = barSpacing * 0.6f

        samples.forEachIndexed { index, sample ->
            val height = (sample * size.height).coerceAtLeast(6.dp.toPx())
            // This places the bar's center line at the middle of its slot; with the numbers above,
            // bar i sits at x = 10·i + 5.
            val x = index * barSpacing + (barSpacing - barWidth) / 2f + barWidth / 2f
            // The bar is centered vertically on the canvas midline.
            val yTop = (size.height / 2f) - (height / 2f)
            val yBottom = (size.height / 2f) + (height / 2f)
            drawLine(
                color = Color(0xFFFF7A45),
                start = Offset(x, yTop),
                end = Offset(x, yBottom),
                strokeWidth = barWidth,
                cap = StrokeCap.Round,
            )
        }
    }
}

@Composable
private fun RoundGlyphButton(
    onClick: () -> Unit,
    diameter: Dp,
    backgroundColor: Color,
    drawGlyph: DrawScope.() -> Unit,
) {
    Box(
        modifier = Modifier
            .size(diameter)
            .clip(CircleShape)
            .background(backgroundColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph takes 40% of the button's diameter, for example 33.6 dp inside the 84 dp main
        // button.
        Canvas(modifier = Modifier.size(diameter * 0.4f)) {
            drawGlyph()
        }
    }
}

private fun DrawScope.drawPauseGlyph() {
    // Two bars, each 28% of the width, with a 20% gap are centered across the canvas; for a width
    // of 100, startX is 12 and the bar centers are at 26 and 74.
    val barWidth = size.width * 0.28f
    val gap = size.width * 0.2f
    val totalWidth = barWidth * 2 + gap
    val startX = (size.width - totalWidth) / 2f
    drawLine(
        color = Color.White,
        start = Offset(startX + barWidth / 2f, 0f),
        end = Offset(startX + barWidth / 2f, size.height),
        strokeWidth = barWidth,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = Color.White,
        start = Offset(startX + barWidth * 1.5f + gap, 0f),
        end = Offset(startX + barWidth * 1.5f + gap, size.height),
        strokeWidth = barWidth,
        cap = StrokeCap.Round,
    )
}

private fun DrawScope.drawPlayGlyph() {
    // A triangle with its left edge along the canvas edge and its tip at the middle of the right
    // edge.
    val path = Path().apply {
        moveTo(0f, 0f)
        lineTo(size.width, size.height / 2f)
        lineTo(0f, size.height)
        close()
    }
    drawPath(path, color = Color.White)
}

/**
 * Two corner-to-corner diagonals, each with a stroke 22% of the width.
 */
private fun DrawScope.drawCloseGlyph() {
    drawLine(
        color = Color.White,
        start = Offset(0f, 0f),
        end = Offset(size.width, size.height),
        strokeWidth = size.width * 0.22f,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = Color.White,
        start = Offset(size.width, 0f),
        end = Offset(0f, size.height),
        strokeWidth = size.width * 0.22f,
        cap = StrokeCap.Round,
    )
}

/**
 * Two strokes that meet at 40% of the width on the bottom edge: a short one rising to the left
 * from there, and a long one rising to the top-right corner.
 */
private fun DrawScope.drawCheckGlyph() {
    val w = size.width
    val h = size.height
    drawLine(
        color = Color.White,
        start = Offset(0f, h * 0.55f),
        end = Offset(w * 0.4f, h),
        strokeWidth = w * 0.18f,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = Color.White,
        start = Offset(w * 0.4f, h),
        end = Offset(w, 0f),
        strokeWidth = w * 0.18f,
        cap = StrokeCap.Round,
    )
}

/**
 * Formats the time as minutes, seconds and hundredths; negative input shows 00:00.00, and minutes
 * are not wrapped into hours, so 3_725_430 ms gives 62:05.43.
 */
private fun formatElapsed(totalMillis: Long): String {
    val millis = totalMillis.coerceAtLeast(0)
    val seconds = millis / 1000
    val minutes = seconds / 60
    val remainingSeconds = seconds % 60
    // Dividing by 10 keeps two digits, which are hundredths of a second.
    val remainingMillis = (millis % 1000) / 10
    return "%02d:%02d.%02d".format(minutes, remainingSeconds, remainingMillis)
}

private val Navy = Color(0xFF19345F)
private val Red = Color(0xFFCC1F27)
private val RedDeep = Color(0xFFA01820)

/**
 * A thin wrapper that passes the id straight to stringResource.
 */
@Composable
internal fun stringResourceCompat(@StringRes id: Int): String =
    stringResource(id)
