/*
 * Builds the home menu: a muted label, a group of feature rows each bound to one callback, a 16 dp
 * gap, then a separate group holding only the about row; every row is drawn by FeatureRow.
 */
package dev.local.sunwindowdemo.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.core.ui.Glyph
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup

/**
 * Only onWindow and onAbout are required; the other callbacks default to empty lambdas, so an
 * omitted one still shows its row, but tapping it does nothing.
 */
@Composable
fun HomeScreen(
    onWindow: () -> Unit,
    onAbout: () -> Unit,
    onCalls: () -> Unit = {},
    onEdgeTouch: () -> Unit = {},
    onSuggestions: () -> Unit = {},
    onMotion: () -> Unit = {},
    onIcons: () -> Unit = {},
    onBarrage: () -> Unit = {},
    onShade: () -> Unit = {},
) {
    // The outline colour and labelMedium style make this label recede behind the rows below it.
    Text(
        "版本 0.9.19-signal-test1",
        modifier = Modifier.padding(start = 16.dp, bottom = 20.dp),
        color = MaterialTheme.colorScheme.outline,
        style = MaterialTheme.typography.labelMedium,
    )
    SettingsGroup {
        FeatureRow("小窗", "window", onWindow)
        FeatureRow("弹幕通知", "barrage", onBarrage)
        FeatureRow("快捷建议", "spark", onSuggestions)
        FeatureRow("图标适配", "apps", onIcons)
        FeatureRow("来电拦截", "phone", onCalls)
        FeatureRow("加速度传感器控制", "shake", onMotion)
        FeatureRow("边缘防误触", "edge", onEdgeTouch)
        FeatureRow("通知与控制中心", "window", onShade)
    }
    Spacer(Modifier.height(16.dp))
    SettingsGroup {
        FeatureRow("关于", "info", onAbout)
    }
}

/**
 * The icon name is passed unchanged to Glyph, and every row gets the same trailing chevron.
 */
@Composable
private fun FeatureRow(title: String, icon: String, onClick: () -> Unit) {
    SettingRow(
        title = title,
        onClick = onClick,
        icon = { Glyph(icon) },
        trailing = { Glyph("chevron") },
    )
}
