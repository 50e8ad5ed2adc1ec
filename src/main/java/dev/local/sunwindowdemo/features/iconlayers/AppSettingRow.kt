/*
 * Renders one app as a settings row whose subtitle sums up its icon colour policy, and whose click
 * hands the app's package name to the caller. The packages set is only read here, and it decides
 * which automatic label shows.
 */
package dev.local.sunwindowdemo.features.iconlayers

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.local.sunwindowdemo.LaunchableApp
import dev.local.sunwindowdemo.core.ui.SettingRow

@Composable
internal fun ColumnScope.AppSettingRow(
    app: LaunchableApp,
    policy: IconPolicy,
    onPolicy: (String) -> Unit,
    packages: MutableState<Set<String>>,
) {
    // The click lambda is remembered per onPolicy and app, so recomposition reuses it until either
    // one changes.
    SettingRow(
        title = app.label,
        // Any other colour policy is automatic: library layer if one exists, else the app's own icon.
        subtitle = when (policy.color) {
            // Colour codes 1 to 3 map to fixed labels, and every other value, including 0 or
            // negatives, falls to the else branch.
            1 -> "手动前后景"
            2 -> "算法补全"
            3 -> "彩色图标不处理"
            else -> if (packages.value.contains(app.packageName)) {
                "自动 · 素材库"
            } else {
                "自动 · 应用原图"
            }
        },
        onClick = remember(onPolicy, app) { { onPolicy(app.packageName) } },
        icon = { IconRowAppIcon(app) },
        trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
    )
}
