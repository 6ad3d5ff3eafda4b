package ru.fenvolia.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.fenvolia.app.ui.LocalIsDarkTheme
import ru.fenvolia.app.ui.SettingsButton

/** Подложка цвета navy — фирменный тон топ-бара. */
private val Navy = Color(0xFF19345F)

/**
 * Top tab switcher: «Записи» | «Сайт» plus a sync button and a settings button at the end.
 * The selected tab is bold; the inactive one is dimmed. Syncing is global — the sync
 * button works (and shows a spinner) from either tab.
 */
@Composable
private fun TopTabBar(
    tab: Tab,
    syncing: Boolean,
    onSelectSite: () -> Unit,
    onSelectRecords: () -> Unit,
    onSyncClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    // В тёмной теме бар берёт цвет surface, в светлой — фирменный navy.
    val dark = LocalIsDarkTheme.current
    val barColor = if (dark) MaterialTheme.colorScheme.surface else Navy
    Surface(color = barColor, shadowElevation = 4.dp) {
        Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both tabs take weight 1f, so they split equally the width left after the fixed-size
            // sync and settings buttons.
            TabBarItem(
                label = stringResource(R.string.tab_recordings),
                selected = tab is Tab.Records,
                onClick = onSelectRecords,
                modifier = Modifier.weight(1f)
            )
            TabBarItem(
                label = stringResource(R.string.tab_site),
                selected = tab is Tab.Site,
                onClick = onSelectSite,
                modifier = Modifier.weight(1f)
            )
            SyncButton(syncing, onSyncClick)
            SettingsButton(onSettingsClick, Modifier.padding(start = 8.dp, end = 16.dp))
        }
    }
}

/**
 * Sync trigger shown as a small circular arrow-loop. While [syncing] it shows a spinner;
 * otherwise it triggers [onClick] on tap. Rendered at a fixed small size (~28dp tap target, glyph ~20dp).
 */
@Composable
private fun SyncButton(
    syncing: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping comes before clickable so the ripple stays circular. The click is dropped while
    // syncing, so repeated taps cannot call onClick again until syncing ends.
    Box(
        modifier
            .size(28.dp)
            .clip(CircleShape)
            .then(if (syncing) Modifier else Modifier.clickable(onClick = onClick)),
        contentAlignment = Alignment.Center
    ) {
        if (syncing) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Canvas(Modifier.size(20.dp)) {
                drawSyncGlyph(this, Color.White)
            }
        }
    }
}

/** Draws a small circular arrow-loop (two arcs + arrowheads). */
private fun drawSyncGlyph(scope: DrawScope, color: Color) {
    // Every proportion comes from the width, and the height only places the centre. On a 20 px
    // canvas this gives stroke 2.8, radius 6, head length 5.1 and half-width 3.
    val w = scope.size.width
    val h = scope.size.height
    val stroke = w * 0.14f
    val center = Offset(w / 2f, h / 2f)
    val radius = w * 0.30f
    val arcTopLeft = Offset(center.x - radius, center.y - radius)
    val arcSize = Size(radius * 2, radius * 2)
    // Two overlapping arcs that together read as a loop.
    for (startDeg in listOf(-55f, 125f)) {
        // The two starts are 180° apart and each sweep is 210°, so the arcs overlap by 30° at both
        // joins (125°–155° and -55°–-25°).
        scope.drawArc(
            color = color,
            startAngle = startDeg,
            sweepAngle = 210f,
            useCenter = false,
            topLeft = arcTopLeft,
            size = arcSize,
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )
        // Arrowhead at the arc's end, turned along the tangent.
        val endDeg = startDeg + 210f
        val endRad = Math.toRadians(endDeg.toDouble())
        val tip = Offset(
            center.x + radius * kotlin.math.cos(endRad).toFloat(),
            center.y + radius * kotlin.math.sin(endRad).toFloat()
        )
        // Adding 90° turns the radius angle into the tangent along the sweep direction, because
        // Compose angles grow clockwise with y pointing down. For example, the first arc ends at
        // 155°, so its head points along 245°.
        val headAngle = endDeg + 90f
        val length = radius * 0.85f
        val head = radius * 0.5f
        // The head is built pointing along +x from the tip, so the rotation below lines it up with
        // the tangent. Its base sits 0.2 × length behind the tip and spans 2 × head across.
        val path = Path().apply {
            moveTo(tip.x + length, tip.y)
            lineTo(tip.x - length * 0.2f, tip.y - head)
            lineTo(tip.x - length * 0.2f, tip.y + head)
            close()
        }
        scope.rotate(headAngle, tip) {
            drawPath(path, color)
        }
    }
}

/** One tab of the top tab bar: label, with the selected tab bolder + full-white; the inactive is dimmed. */
@Composable
private fun TabBarItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With fillMaxHeight the whole 56dp bar height is tappable, not only the label.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        val color = if (selected) Color.White else Color.White.copy(alpha = 0.6f)
        val weight = if (selected) FontWeight.Bold else FontWeight.Normal
        // Unselected tab is clearly smaller than the selected one.
        val style = if (selected) MaterialTheme.typography.titleLarge else MaterialTheme.typography.labelLarge
        Text(label, color = color, fontWeight = weight, style = style)
    }
}
