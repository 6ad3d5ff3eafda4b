/*
 * Turns a ThemeMode into a dark-or-light flag, wraps content in a MaterialTheme with the matching
 * colour scheme, and publishes the flag through LocalIsDarkTheme. Outside edit mode, a side effect
 * also recolours the window's status and navigation bars after each successful composition.
 * SettingsButton and its gear drawing do not use the theme state and always paint white.
 */
package ru.fenvolia.app.ui

import android.app.Activity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/**
 * Defaults to false, so a composable read outside TextitTheme sees light mode.
 */
val LocalIsDarkTheme = compositionLocalOf { false }

/**
 * Only four roles are overridden; every other role keeps the Material 3 light default.
 */
private val LightScheme = lightColorScheme(
    background = Color.White,
    surface = Color.White,
    onSurfaceVariant = Color(0xFF6B7280),
    outlineVariant = Color(0xFFE5E7EB),
)

private val DarkScheme = darkColorScheme(
    background = Color(0xFF202326),
    surface = Color(0xFF292C30),
    onSurfaceVariant = Color(0xFFA1A9B1),
    outlineVariant = Color(0xFF3A3D40),
)

/**
 * Bar colours are fixed values, separate from the schemes; in dark mode both bars equal
 * DarkScheme's background.
 */
private val LightStatusBar = Color(0xFF19345F)
private val DarkStatusBar = Color(0xFF202326)
private val LightNavigationBar = Color.White
private val DarkNavigationBar = Color(0xFF202326)

@Composable
fun TextitTheme(
    mode: ThemeMode,
    content: @Composable () -> Unit,
) {
    // For example, SYSTEM on a device in night mode gives true, while LIGHT ignores the device
    // setting.
    val darkTheme = when (mode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }

    val view = LocalView.current
    // Layout previews report edit mode and have no real window to recolour.
    if (!view.isInEditMode) {
        // The system bars are only touched when the view's context is an Activity.
        val activity = view.context as? Activity
        // SideEffect runs after every successful composition, so the bars follow darkTheme
        // whenever it flips.
        SideEffect {
            // A context that is not an Activity gives null here, and the effect exits without
            // changing anything.
            val window = activity?.window ?: return@SideEffect
            window.statusBarColor = if (darkTheme) DarkStatusBar.toArgb() else LightStatusBar.toArgb()
            window.navigationBarColor =
                if (darkTheme) DarkNavigationBar.toArgb() else LightNavigationBar.toArgb()

            val insetsController = WindowCompat.getInsetsController(window, view)
            // Status bar icons stay light on both status bar colours.
            insetsController.isAppearanceLightStatusBars = false
            // Dark icons sit on the white light-theme navigation bar, and light icons on the dark
            // one.
            insetsController.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    CompositionLocalProvider(LocalIsDarkTheme provides darkTheme) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkScheme else LightScheme,
            content = content,
        )
    }
}

/**
 * 28dp round button with a white gear drawn on a Canvas.
 */
@Composable
fun SettingsButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping before clickable confines the click indication to the circle.
    Box(
        modifier = modifier
            .size(28.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 20dp canvas is centred in the 28dp box, leaving 4dp on each side.
        Canvas(modifier = Modifier.size(20.dp)) {
            drawGearGlyph(Color.White)
        }
    }
}

/** A six-tooth gear: a stroked ring with round-capped teeth around it. */
private fun DrawScope.drawGearGlyph(color: Color) {
    val s = size.width
    val center = Offset(size.width / 2f, size.height / 2f)
    val ringRadius = s * 0.24f
    val ringWidth = s * 0.11f
    drawCircle(
        color = color,
        radius = ringRadius,
        center = center,
        style = Stroke(width = ringWidth),
    )
    // On a 20dp canvas the ring's outer stroke edge is at 5.9dp and teeth start at 6.78dp, but the
    // round caps reach 1.3dp inward, so each tooth overlaps the ring.
    val teethInner = ringRadius + ringWidth * 0.9f
    val teethOuter = s * 0.5f
    val teethWidth = s * 0.13f
    // Angles step by 60 degrees from the positive x axis; screen y grows downward, so angles
    // advance clockwise.
    repeat(6) { i ->
        val angle = Math.PI / 3.0 * i
        val cos = kotlin.math.cos(angle).toFloat()
        val sin = kotlin.math.sin(angle).toFloat()
        drawLine(
            color = color,
            start = Offset(center.x + cos * teethInner, center.y + sin * teethInner),
            end = Offset(center.x + cos * teethOuter, center.y + sin * teethOuter),
            strokeWidth = teethWidth,
            cap = StrokeCap.Round,
        )
    }
}
