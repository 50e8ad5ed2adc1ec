/*
 * Renders a settings list for barrage notifications: a global enable toggle, a row showing the
 * history count, and a switch per launchable app that chooses which apps are listened to.
 * BarrageScreen takes a snapshot from BarrageStore, then relies on a SharedPreferences listener to
 * refresh it. Every toggle writes straight to the store, and the UI only changes when the change
 * callback rereads it. BarrageAppIcon turns each app's drawable into a cached bitmap.
 */
package dev.local.sunwindowdemo.features.barrage

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.LaunchableApp
import dev.local.sunwindowdemo.core.ui.Glyph
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.ToggleRow

@Composable
fun BarrageScreen(
    apps: List<LaunchableApp>,
    loaded: Boolean,
    bottomInset: androidx.compose.ui.unit.Dp = 0.dp,
    onHistory: () -> Unit = {},
) {
    val context = LocalContext.current
    // This is only the initial snapshot; every later value arrives through the listener below.
    val settings = remember { mutableStateOf(BarrageStore.read(context)) }
    val historyCount = remember { mutableStateOf(BarrageStore.historyCount(context)) }
    // Keyed on context, so the listener is re-registered if the context changes, and onDispose
    // removes it when the screen leaves composition.
    DisposableEffect(context) {
        val prefs = BarrageStore.prefs(context)
        // A change to any key rereads both the settings and the history count, so the history row
        // updates too.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            settings.value = BarrageStore.read(context)
            historyCount.value = BarrageStore.historyCount(context)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    val selected = settings.value.getStringArrayList("apps").orEmpty().toSet()
    // Recomputed when either the app list or the selection changes. sortedWith is stable, so
    // selected apps move to the top and each group keeps its incoming order; for example, [a, b,
    // c] with c selected becomes [c, a, b].
    val sorted = remember(apps, selected) {
        apps
            // This package is never offered for selection.
            .filter { it.packageName != "dev.nativecomplements.module" }
            .sortedWith(
                compareByDescending<LaunchableApp> { it.packageName in selected }
            )
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 32.dp + bottomInset),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        item {
            SettingsGroup {
                ToggleRow(
                    "启用弹幕通知",
                    checked = settings.value.getBoolean("enabled"),
                    onCheckedChange = { BarrageStore.enabled(context, it) },
                )
            }
        }
        item {
            SettingsGroup {
                SettingRow("弹幕记录", "${historyCount.value} 条", onHistory)
            }
        }
        item { SectionTitle("监听应用") }
        // The loading box sits above whatever apps are already present.
        if (!loaded) item { LoadingBox() }
        // Package names act as lazy-list keys, so they must be unique within the list.
        items(sorted, key = { it.packageName }) { item ->
            SettingRow(
                item.label,
                icon = { BarrageAppIcon(item) },
                trailing = {
                    Switch(item.packageName in selected, { BarrageStore.select(context, item.packageName, it) })
                },
                onClick = { BarrageStore.select(context, item.packageName, item.packageName !in selected) },
            )
        }
        // Checked only after loading, so the empty message never shows during a load.
        if (loaded && sorted.isEmpty()) item { EmptyBox("没有可选择的应用") }
    }
}

@Composable
fun BarrageAppIcon(app: LaunchableApp?) {
    // A null app or a missing icon yields null, which falls back to the glyph.
    val bitmap = remember(app?.packageName, app?.icon) {
        app?.icon?.let { drawable ->
            val size = 96
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bitmap ->
                val bounds = Rect(drawable.bounds)
                drawable.setBounds(0, 0, size, size)
                drawable.draw(Canvas(bitmap))
                drawable.bounds = bounds
            }.asImageBitmap()
        }
    }
    if (bitmap == null) Glyph("apps")
    else Image(bitmap, null, Modifier.size(42.dp))
}
