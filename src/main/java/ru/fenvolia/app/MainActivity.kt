/*
 * Builds the app's one Compose screen: it creates the recordings repository, applies the saved
 * theme, and then shows the recording screen, the settings screen, or a two-tab layout with the
 * recordings list and an embedded web page. The screen is chosen again on every recomposition from
 * the recording service's state flow and a few local flags, so an active recording takes
 * precedence over settings and tabs. The repository's rows, loading and error flows feed the list,
 * and its network monitor follows both the activity's visibility and the settings toggle. The top
 * bar helpers below only draw and forward clicks; they hold no state.
 */
package ru.fenvolia.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import ru.fenvolia.app.ui.LocalIsDarkTheme
import ru.fenvolia.app.ui.RecordingScreen
import ru.fenvolia.app.ui.RecordingsListScreen
import ru.fenvolia.app.ui.SettingsButton
import ru.fenvolia.app.ui.SettingsScreen
import ru.fenvolia.app.ui.TextitTheme
import ru.fenvolia.app.ui.ThemeMode

/**
 * The launcher activity: the two tabs under [TopTabBar], the settings screen, and the recording
 * screen while [RecordingForegroundService] records or uploads.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so every later use (composition, onStart, onStop)
     * sees an initialized value; reading it earlier would throw.
     */
    private lateinit var repository: RecordingsRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // It has to exist before setContent, because MainContent collects its flows during the
        // first composition.
        repository = RecordingsRepository(applicationContext)
        setContent {
            // Read from storage only on the first composition; after that it changes only through
            // the callback below.
            var themeMode by remember { mutableStateOf(ThemePreference.load(this)) }
            TextitTheme(themeMode) {
                MainContent(themeMode) { mode ->
                    ThemePreference.save(this, mode)
                    themeMode = mode
                }
            }
        }
    }

    // The network monitor runs only while the app is in front, and only with the setting on.
    override fun onStart() {
        super.onStart()
        // The setting is read again at each start, so a change made while the app was away takes
        // effect when the activity returns.
        if (SettingsPreference.isNetworkCheckEnabled(this)) repository.startNetworkMonitor()
    }

    override fun onStop() {
        // Stopped whatever the setting is, so a monitor started from the settings toggle also
        // stops when the activity leaves the screen.
        repository.stopNetworkMonitor()
        super.onStop()
    }

    /**
     * Callers check or request RECORD_AUDIO first; this only sends the start action to the
     * service.
     */
    private fun record() = RecordingForegroundService.send(this, RecordingForegroundService.ACTION_START)

    @Composable
    private fun MainContent(themeMode: ThemeMode, onThemeChange: (ThemeMode) -> Unit) {
        // Plain remember state is lost when the activity is recreated, so the tab and settings
        // flag then fall back to these defaults.
        var tab by remember { mutableStateOf<Tab>(Tab.Records) }
        var settingsOpen by remember { mutableStateOf(false) }
        var permissionDenied by remember { mutableStateOf(false) }
        // Seeded from the stored setting and then updated together with it in
        // onNetworkCheckChange.
        var networkCheck by remember { mutableStateOf(SettingsPreference.isNetworkCheckEnabled(this)) }
        val rows by repository.rows.collectAsState()
        val loading by repository.loading.collectAsState()
        val error by repository.error.collectAsState()
        // The three service flows are read from RecordingForegroundService itself, not from an
        // instance, so the screen follows a recording that was started before this activity
        // existed.
        val recordingState by RecordingForegroundService.state.collectAsState()
        val amplitude by RecordingForegroundService.amplitude.collectAsState()
        val startFailed by RecordingForegroundService.startFailed.collectAsState()
        // The contract is remembered: a new one at each recomposition would register the launcher again.
        val permissionContract = remember { ActivityResultContracts.RequestPermission() }
        // A denial sets permissionDenied so the list can offer onGrant. A later grant clears it
        // and starts recording at once.
        val permissionLauncher = rememberLauncherForActivityResult(permissionContract) { granted ->
            permissionDenied = !granted
            if (granted) record()
        }
        // Idle at the start, or Idle and Done after a recording: the list is loaded (again).
        LaunchedEffect(recordingState) {
            // Keyed on the state, so it runs on the first composition and on each change. Going
            // from a recording state to Done refreshes the list, and Done to Idle refreshes it
            // again.
            if (recordingState is RecordingState.Idle || recordingState is RecordingState.Done) repository.refresh()
        }
        // Shared by the recording screen callbacks, which differ only in the action string they
        // pass.
        val send = { action: String -> RecordingForegroundService.send(this, action) }
        when {
            // This branch is checked first, so an open settings screen is hidden while recording.
            // Because settingsOpen is left as it is, settings shows again once the state returns
            // to Idle or Done.
            recordingState !is RecordingState.Idle && recordingState !is RecordingState.Done -> RecordingScreen(
                state = recordingState,
                amplitude = amplitude,
                onTogglePause = { send(RecordingForegroundService.ACTION_TOGGLE_PAUSE) },
                onSave = { send(RecordingForegroundService.ACTION_SAVE) },
                onDiscard = { send(RecordingForegroundService.ACTION_DISCARD) },
                onRetry = { send(RecordingForegroundService.ACTION_RETRY) },
            )
            // Only composed when no recording is active, so the BackHandler below exists only
            // while settings is visible.
            settingsOpen -> {
                // Back closes settings here instead of finishing the activity.
                BackHandler { settingsOpen = false }
                SettingsScreen(
                    themeMode = themeMode,
                    onThemeChange = onThemeChange,
                    networkCheck = networkCheck,
                    onNetworkCheckChange = { enabled ->
                        SettingsPreference.setNetworkCheckEnabled(this, enabled)
                        networkCheck = enabled
                        if (enabled) repository.startNetworkMonitor() else repository.stopNetworkMonitor()
                    },
                    onBack = { settingsOpen = false },
                )
            }
            else -> Column(Modifier.fillMaxSize()) {
                // The bar is only shown in the tab layout, so sync and settings can't be reached
                // during a recording.
                TopTabBar(
                    tab = tab,
                    syncing = loading,
                    onSelectSite = { tab = Tab.Site },
                    onSelectRecords = { tab = Tab.Records },
                    onSyncClick = {
                        repository.refresh()
                        repository.retryPendingUploads()
                    },
                    onSettingsClick = { settingsOpen = true },
                )
                when (tab) {
                    // Records is the default tab from the remembered state above.
                    Tab.Records -> RecordingsListScreen(
                        rows = rows,
                        loading = loading,
                        error = error,
                        startFailed = startFailed,
                        permissionDenied = permissionDenied,
                        onRetry = { repository.refresh() },
                        onRecord = {
                            val granted = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED
                            if (granted) record() else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        },
                        onGrant = { permissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                    )
                    // Leaving the Site tab removes its AndroidView from composition, so coming
                    // back creates a new WebView and loads this URL again.
                    Tab.Site -> SiteTab(SettingsPreference.baseUrl(this@MainActivity))
                }
            }
        }
    }
}

/**
 * The site itself. Cookies stay in CookieManager, so a sign-in here gives the API calls their
 * session.
 */
@Composable
private fun SiteTab(url: String) {
    // The factory runs once per entry into composition, and there is no update block, so a url
    // that changes after the WebView exists is not loaded.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            CookieManager.getInstance().setAcceptCookie(true)
            WebView(context).apply {
                settings.javaScriptEnabled = true
                // A default WebViewClient keeps followed links inside this WebView rather than
                // handing them to another app.
                webViewClient = WebViewClient()
                loadUrl(url)
            }
        },
    )
}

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
    // Text and glyph colors in this bar are white in both modes; only the background changes.
    val barColor = if (dark) MaterialTheme.colorScheme.surface else Navy
    Surface(color = barColor, shadowElevation = 4.dp) {
        // The two tabs share equally the width left after the fixed-size sync and settings
        // buttons.
        Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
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
            SyncButton(syncing, onSyncClick, Modifier.testTag("sync"))
            val settingsLabel = stringResource(R.string.settings_open)
            // The accessibility label is attached here through semantics, using a string resolved
            // just above.
            SettingsButton(onSettingsClick, Modifier.padding(start = 8.dp, end = 16.dp).semantics { contentDescription = settingsLabel })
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
    // Clipping comes before clickable, so the tap ripple stays circular. While syncing, clickable
    // is left out and taps do nothing until loading ends.
    Box(
        modifier
            .size(28.dp)
            .clip(CircleShape)
            .then(if (syncing) Modifier else Modifier.clickable(onClick = onClick)),
        contentAlignment = Alignment.Center
    ) {
        if (syncing) {
            // The 18dp spinner and the 20dp glyph both sit centered inside the 28dp circle.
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
    val w = scope.size.width
    val h = scope.size.height
    // Everything scales with the canvas width. For a width of 20 px: stroke 2.8, radius 6, and the
    // arcs sit in a 12 by 12 box centered in the canvas.
    val stroke = w * 0.14f
    val center = Offset(w / 2f, h / 2f)
    val radius = w * 0.30f
    val arcTopLeft = Offset(center.x - radius, center.y - radius)
    val arcSize = Size(radius * 2, radius * 2)
    // Two overlapping arcs that together read as a loop.
    for (startDeg in listOf(-55f, 125f)) {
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
        // End angles are 155 and 335. With radius 6 at 155 degrees the tip is about 5.4 left of
        // and 2.5 below the center, since y grows downward.
        val endRad = Math.toRadians(endDeg.toDouble())
        val tip = Offset(
            center.x + radius * kotlin.math.cos(endRad).toFloat(),
            center.y + radius * kotlin.math.sin(endRad).toFloat()
        )
        // Adding 90 degrees to the end angle gives the tangent in the direction the arc travels,
        // since angles increase clockwise on screen.
        val headAngle = endDeg + 90f
        val length = radius * 0.85f
        val head = radius * 0.5f
        // The triangle is built pointing along +x and rotated afterwards. With radius 6: length
        // 5.1 and head 3, so the points are the tip plus 5.1, and two corners 1.02 behind the tip,
        // 3 to either side.
        val path = Path().apply {
            moveTo(tip.x + length, tip.y)
            lineTo(tip.x - length * 0.2f, tip.y - head)
            lineTo(tip.x - length * 0.2f, tip.y + head)
            close()
        }
        // Rotating about the tip turns the +x triangle onto the tangent without moving the tip off
        // the arc's end.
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
    // Filling the height makes the whole 56dp band of each tab the tap target, not just the text.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Both states use white; the inactive tab is only dimmed to 60 percent alpha, and it also
        // gets a smaller style and normal weight.
        val color = if (selected) Color.White else Color.White.copy(alpha = 0.6f)
        val weight = if (selected) FontWeight.Bold else FontWeight.Normal
        // Unselected tab is clearly smaller than the selected one.
        val style = if (selected) MaterialTheme.typography.titleLarge else MaterialTheme.typography.labelLarge
        Text(label, color = color, fontWeight = weight, style = style)
    }
}
