/*
 * Shows a scrollable settings screen whose two switches and one slider mirror values kept by
 * ShadeStore. The controls never change their local state directly: each edit is written to the
 * store, and a preference-change listener then reads all three values back into Compose state. The
 * listener is added when the screen enters composition and removed when it leaves.
 */
package dev.local.sunwindowdemo.features.shade

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.SliderRow
import dev.local.sunwindowdemo.core.ui.ToggleRow

@Composable
fun ShadeScreen(bottomInset: Dp = 0.dp) {
    val context = LocalContext.current
    // remember reads the starting value only on first composition, so later changes reach this
    // state only through the listener below.
    val enabled = remember { mutableStateOf(ShadeStore.read(context).getBoolean("enabled")) }
    val offset = remember { mutableIntStateOf(ShadeStore.offset(context)) }
    val signalDisplay = remember { mutableStateOf(ShadeStore.read(context).getBoolean("signalDisplay")) }

    // Keep the UI state in sync with changes made to the store elsewhere.
    DisposableEffect(context) {
        val sp = ShadeStore.preferences(context)
        // Every key change triggers a re-read of all three values, whichever key actually changed.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            enabled.value = ShadeStore.read(context).getBoolean("enabled")
            offset.intValue = ShadeStore.offset(context)
            signalDisplay.value = ShadeStore.read(context).getBoolean("signalDisplay")
        }
        sp.registerOnSharedPreferenceChangeListener(listener)
        // Because DisposableEffect is keyed on context, a new context removes the old listener
        // before a new one is registered against that context's preferences.
        onDispose { sp.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 24.dp + bottomInset),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsGroup {
            ToggleRow(
                title = "横屏双栏",
                checked = enabled.value,
                onCheckedChange = { ShadeStore.setEnabled(context, it) },
            )
        }

        GroupTitle("状态栏")

        SettingsGroup {
            ToggleRow(
                title = "信号显示调整",
                subtitle = "调整 5G 信号格分档，仅影响显示，不增强信号",
                checked = signalDisplay.value,
                onCheckedChange = { ShadeStore.setSignalDisplay(context, it) },
            )
            SliderRow(
                title = "图标垂直位置",
                value = offset.intValue,
                range = -32..32,
                suffix = " dp",
                onValueChange = { ShadeStore.setOffset(context, it) },
            )
        }
    }
}
