/*
 * Renders a settings screen for edge touch-blocking regions, backed by a Bundle snapshot from
 * EdgeTouchStore. Each toggle or slider writes straight to the store, and the on-screen values
 * change only when that snapshot is re-read. A re-read happens when the store's SharedPreferences
 * report a change or when the lifecycle resumes. RegionPreview takes the same snapshot, asks
 * EdgeTouchGeometry for the regions in window pixels, and draws them scaled into a miniature of
 * the current window.
 */
package dev.local.sunwindowdemo.features.edgetouch

import android.content.SharedPreferences
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.SliderRow
import dev.local.sunwindowdemo.core.ui.ToggleRow

/**
 * bottomInset is added to the column's fixed 24 dp bottom padding, so the last slider can scroll
 * clear of anything overlaying the bottom edge.
 */
@Composable
fun EdgeTouchScreen(bottomInset: Dp = 0.dp) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // remember has no keys, so the store is read only on first composition; after that, only the
    // two callbacks below replace the snapshot.
    val settings = remember { mutableStateOf(EdgeTouchStore.read(context)) }
    // Keyed on context and lifecycle, so a change to either unregisters both callbacks in
    // onDispose and registers fresh ones against the new instances.
    DisposableEffect(context, lifecycle) {
        val preferences = EdgeTouchStore.preferences(context)
        val changed = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            settings.value = EdgeTouchStore.read(context)
        }
        // The resume re-read picks up any change to the store made while the screen was not
        // resumed.
        fun refreshOnResume(): LifecycleEventObserver =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    settings.value = EdgeTouchStore.read(context)
                }
            }

        val observer = refreshOnResume()
        // The listener ignores which key changed and re-reads the whole Bundle, so one edit
        // refreshes every row and the preview together.
        preferences.registerOnSharedPreferenceChangeListener(changed)
        lifecycle.addObserver(observer)
        // Both registrations must be undone here; otherwise the listener and observer would keep
        // running and writing to settings after the screen leaves composition.
        onDispose {
            preferences.unregisterOnSharedPreferenceChangeListener(changed)
            lifecycle.removeObserver(observer)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 24.dp + bottomInset),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingsGroup {
            ToggleRow(
                title = "开启边缘防误触",
                checked = settings.value.getBoolean("enabled")
            ) { EdgeTouchStore.setBoolean(context, "enabled", it) }
            ToggleRow(
                "显示实际禁触区",
                checked = settings.value.getBoolean("show_regions")
            ) {
                EdgeTouchStore.setBoolean(context, "show_regions", it)
            }
        }
        GroupTitle("范围预览")
        Surface(shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.surfaceContainerLow) {
            RegionPreview(settings.value)
        }
        GroupTitle("左侧")
        SettingsGroup {
            ToggleRow(
                "左侧禁触区",
                checked = settings.value.getBoolean("left_enabled")
            ) { EdgeTouchStore.setBoolean(context, "left_enabled", it) }
            // The slider limits writes to 1..48; a stored value outside that range is still shown
            // as read and passed to the preview.
            SliderRow(
                title = "左侧宽度",
                value = settings.value.getInt("left_width_dp"),
                range = 1..48,
                suffix = " dp"
            ) { EdgeTouchStore.setNumber(context, "left_width_dp", it) }
        }
        GroupTitle("右侧")
        SettingsGroup {
            ToggleRow(
                "右侧禁触区",
                checked = settings.value.getBoolean("right_enabled")
            ) { EdgeTouchStore.setBoolean(context, "right_enabled", it) }
            SliderRow(
                "右侧宽度",
                value = settings.value.getInt("right_width_dp"),
                range = 1..48,
                suffix = " dp"
            ) { EdgeTouchStore.setNumber(context, "right_width_dp", it) }
        }
        GroupTitle("纵向范围")
        SettingsGroup {
            // The height slider starts at 20 while the position slider starts at 0, so the covered
            // height is never set below 20% from this screen.
            SliderRow(
                "覆盖高度",
                value = settings.value.getInt("height_percent"),
                range = 20..100,
                suffix = "%"
            ) { EdgeTouchStore.setNumber(context, "height_percent", it) }
            SliderRow(
                "纵向位置",
                value = settings.value.getInt("position_percent"),
                range = 0..100,
                suffix = "%"
            ) { EdgeTouchStore.setNumber(context, "position_percent", it) }
        }
    }
}

/**
 * Draws the window outline, then one rectangle per region that EdgeTouchGeometry returns, coloured
 * by the master toggle and that side's toggle.
 */
@Composable
private fun RegionPreview(bundle: Bundle) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Window metrics are fetched again only when orientation or screen size in dp changes, not on
    // every settings update.
    val metrics = remember(
        configuration.orientation,
        configuration.screenWidthDp,
        configuration.screenHeightDp
    ) {
        context.getSystemService(WindowManager::class.java)!!.currentWindowMetrics
    }
    val bounds = metrics.bounds
    // The insets use the maximum of system bars and display cutout, whether or not the bars are
    // currently shown, so the preview does not shift when bars hide.
    val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
    )
    val regions = EdgeTouchGeometry.build(
        bounds.width(),
        bounds.height(),
        insets.top,
        insets.bottom,
        context.resources.displayMetrics.density,
        true,
        true,
        bundle.getInt("left_width_dp"),
        bundle.getInt("right_width_dp"),
        bundle.getInt("height_percent"),
        bundle.getInt("position_percent"),
        IntArray(0)
    )
    val primary = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outline
    val background = MaterialTheme.colorScheme.surfaceContainerHighest
    // Padding comes after height, so the drawing area is 200 dp tall, inside a 240 dp box.
    Canvas(Modifier.fillMaxWidth().height(240.dp).padding(20.dp)) {
        // Using the smaller ratio fits the whole window and letterboxes the other axis. For a
        // 300×200 px canvas and a 1080×2400 window, scale = min(0.278, 0.0833) = 0.0833, giving a
        // 90×200 miniature centred at left 105, top 0.
        val scale = minOf(size.width / bounds.width(), size.height / bounds.height())
        val width = bounds.width() * scale
        val height = bounds.height() * scale
        val left = (size.width - width) / 2
        val top = (size.height - height) / 2
        drawRoundRect(
            background,
            Offset(left, top),
            Size(width, height),
            CornerRadius(12.dp.toPx())
        )
        // Each region is four values: left, top, right, bottom in window pixels
        for (i in regions.indices step 4) {
            // A region starting at x = 0 is treated as the left one and any other as the right
            // one. It is highlighted only if both the master "enabled" flag and that side's flag
            // are set; otherwise it is drawn muted.
            val enabled = bundle.getBoolean("enabled") && bundle.getBoolean(
                if (regions[i] == 0) {
                    "left_enabled"
                } else {
                    "right_enabled"
                }
            )
            // Window-pixel coordinates are multiplied by scale and shifted by the miniature's left
            // and top offset; width and height come from right − left and bottom − top.
            drawRect(
                color = if (enabled) primary.copy(alpha = 0.7f) else outline.copy(alpha = 0.35f),
                topLeft = Offset(left + regions[i] * scale, top + regions[i + 1] * scale),
                size = Size(
                    (regions[i + 2] - regions[i]) * scale,
                    (regions[i + 3] - regions[i + 1]) * scale
                )
            )
        }
        // The outline is drawn last so region fills cannot cover it.
        drawRoundRect(
            outline,
            Offset(left, top),
            Size(width, height),
            CornerRadius(12.dp.toPx()),
            Stroke(1.dp.toPx())
        )
    }
}
