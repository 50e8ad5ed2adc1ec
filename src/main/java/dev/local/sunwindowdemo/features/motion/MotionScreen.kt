/*
 * Shows a settings list where each launchable app gets one of three motion modes, stored through
 * MotionStore. A snapshot from MotionStore.read is kept in state. A SharedPreferences listener
 * re-reads it on every change, so writes from the toggle or the mode dialog reach the UI only
 * through that listener. Package names and modes are stored as parallel arrays and joined by index
 * into a map that drives both the sort order and the row labels. Tapping a row opens a dialog
 * whose choice is written back and closes the dialog.
 */
package dev.local.sunwindowdemo.features.motion

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.local.sunwindowdemo.LaunchableApp
import dev.local.sunwindowdemo.core.ui.Glyph
import dev.local.sunwindowdemo.core.ui.HmapAccent
import dev.local.sunwindowdemo.core.ui.HmapText2
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.ToggleRow

@Composable
fun MotionScreen(apps: List<LaunchableApp>, loaded: Boolean, bottomInset: Dp = 0.dp) {
    val ctx = LocalContext.current
    // The listener below replaces this value wholesale, and every value derived from it is
    // recomputed on the next recomposition.
    val prefs = remember { mutableStateOf(MotionStore.read(ctx)) }
    val dialogApp = remember { mutableStateOf<LaunchableApp?>(null) }

    // Keyed on ctx, so the listener is registered again if the context changes. Unregistering on
    // dispose stops it from writing state after the screen leaves composition.
    DisposableEffect(ctx) {
        val p = MotionStore.prefs(ctx)
        val l = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            prefs.value = MotionStore.read(ctx)
        }
        p.registerOnSharedPreferenceChangeListener(l)
        onDispose { p.unregisterOnSharedPreferenceChangeListener(l) }
    }

    val packs = prefs.value.getStringArray("packages").orEmpty()
    val modes = prefs.value.getIntArray("modes") ?: IntArray(0)
    // Pairs by index, and a missing mode becomes 0, not defaultMode. For example, packages [a, b]
    // with modes [2] give a to 2 and b to 0. Apps absent from packages fall back to defaultMode
    // further down.
    val selected = packs.mapIndexed { i, pkg -> pkg to modes.getOrElse(i) { 0 } }.toMap()
    val defaultMode = prefs.value.getInt("default_mode", 0)
    val enabled = prefs.value.getBoolean("enabled")
    // Most restrictive mode first
    val sorted = remember(apps, selected, defaultMode) {
        // The three listed packages never appear. sortedWith is stable, so apps with equal modes
        // keep their order in apps. For example, a at 2, c unset with default 1 and b at 0 sort as
        // a, c, b. If every app is excluded, sorted is empty and the failure text below shows.
        apps.filterNot { it.packageName in setOf(
            "dev.nativecomplements.module",
            "com.android.systemui",
            "com.google.android.apps.nexuslauncher",
        ) }.sortedWith(compareByDescending<LaunchableApp> { selected[it.packageName] ?: defaultMode })
    }

    // Caps the list at 680dp and centres it on wide screens. bottomInset extends the bottom
    // padding so the last row can scroll past the inset.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
    LazyColumn(
        modifier = Modifier.widthIn(max = 680.dp).fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 32.dp + bottomInset),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        item {
            SettingsGroup {
                // The toggle only writes to the store, and its checked state changes once the
                // listener re-reads prefs.
                ToggleRow("启用控制", "默认：${modeLabel(defaultMode)}", enabled, { MotionStore.enabled(ctx, it) })
            }
        }
        item { Text("限制后：${MotionStore.limitedByteSummary()}", color = HmapText2, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp)) }
        // The loaded flag makes the loading and empty states exclusive. The items call below adds
        // nothing while sorted is empty.
        if (!loaded) item {
            Box(modifier = Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp, color = HmapAccent)
                    Text("正在读取应用", color = HmapText2, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
                }
            }
        }
        if (loaded && sorted.isEmpty()) item {
            Box(modifier = Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                Text("读取应用列表失败", color = HmapText2, fontSize = 12.sp)
            }
        }
        // Package names serve as lazy keys, which LazyColumn requires to be unique, so apps must
        // not repeat a package name.
        items(sorted.size, key = { sorted[it].packageName }) { idx ->
            val app = sorted[idx]
            val label = app.label
            val mode = selected[app.packageName] ?: defaultMode
            SettingRow(label, modeLabel(mode), { dialogApp.value = app }, {
                MotionAppIcon(app)
            })
        }
    }
    }

    dialogApp.value?.let { app ->
        AlertDialog(
            onDismissRequest = { dialogApp.value = null },
            confirmButton = { TextButton(onClick = { dialogApp.value = null }) { Text("完成") } },
            title = { Text(app.label) },
            text = {
                Column {
                    // Only modes 0 to 2 are offered. Choosing one writes it and closes the dialog.
                    // RadioButton has a null onClick, so the whole row takes the tap.
                    for (mode in 0..2) {
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                MotionStore.mode(ctx, app.packageName, mode)
                                dialogApp.value = null
                            }.padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Uses the same fallback to defaultMode as the list rows, so the
                            // marked option matches the row's label.
                            RadioButton(selected = (selected[app.packageName] ?: defaultMode) == mode, onClick = null)
                            Text(modeLabel(mode), modifier = Modifier.padding(start = 12.dp))
                        }
                    }
                }
            },
        )
    }
}

/**
 * Mode 1 restricts for 7 seconds before the app enters the foreground and 2 always restricts. 0 or
 * any other value reads as allowed.
 */
private fun modeLabel(mode: Int) = when (mode) {
    1 -> "进入前台前 7 秒限制"
    2 -> "始终限制"
    else -> "允许使用"
}

@Composable
private fun MotionAppIcon(app: LaunchableApp) {
    // Rebuilt only when the package or the icon object changes, and a null icon leaves bitmap
    // null.
    val bitmap = remember(app.packageName, app.icon) {
        app.icon?.let { icon ->
            Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).also { bitmap ->
                // Copy, since setBounds mutates the drawable's own bounds rect
                val old = Rect(icon.bounds)
                // Draws at a fixed 96 by 96 pixels, then restores the bounds so other users of the
                // same drawable see them unchanged.
                icon.setBounds(0, 0, 96, 96)
                icon.draw(Canvas(bitmap))
                icon.bounds = old
            }.asImageBitmap()
        }
    }
    // Apps without an icon fall back to the gesture glyph.
    if (bitmap == null) Glyph("gesture")
    else Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.size(42.dp))
}
