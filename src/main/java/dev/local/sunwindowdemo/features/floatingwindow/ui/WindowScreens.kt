/*
 * Compose screens for the floating-window settings and diagnostics. Each settings screen reads
 * current values from a WindowPreferences snapshot passed in, and reports edits upward through
 * callbacks that carry a string key and the new value. Rows that open another screen call navigate
 * with a Page. DiagnosticsScreen instead takes the WindowController directly: it reads
 * controller.runtime and controller.preferences, and binds its action rows to controller methods.
 * None of these functions hold state of their own, so they show new values only when the caller
 * recomposes them with fresh data.
 */
package dev.local.sunwindowdemo.features.floatingwindow.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.WindowController
import dev.local.sunwindowdemo.WindowPreferences
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.SliderRow
import dev.local.sunwindowdemo.core.ui.ToggleRow
import dev.local.sunwindowdemo.navigation.Page

/**
 * The enable toggle throws away the new checked value and calls toggleControl, so the caller
 * decides the resulting state. The other three rows only navigate to their Page.
 */
@Composable
fun WindowScreen(
    p: WindowPreferences,
    navigate: (Page) -> Unit,
    toggleControl: () -> Unit
) {
    SettingsGroup {
        ToggleRow("启用小窗", null, p.enabled, { toggleControl() })
    }
    GroupTitle("小窗设置")
    SettingsGroup {
        SettingRow("手势与菜单", null, { navigate(Page.Gestures) }, trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) })
        SettingRow("窗口与多任务", null, { navigate(Page.Behavior) }, trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) })
        SettingRow("小窗触发限制", null, { navigate(Page.Prevention) }, trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) })
    }
}

/**
 * Every row passes its preference key and new value to boolean for toggles or number for sliders.
 * The key strings must match the names the caller's handlers expect.
 */
@Composable
fun GestureScreen(
    p: WindowPreferences,
    boolean: (String, Boolean) -> Unit,
    number: (String, Int) -> Unit
) {
    SettingsGroup {
        ToggleRow("关闭顶部提示", null, p.hideTopHint, { boolean("hideTopHint", it) })
    }
    GroupTitle("触发与选中")
    SettingsGroup {
        // The Int range and unit suffix are handed to SliderRow. For example, heat is offered from
        // 36 to 72 and shown with " dp".
        SliderRow("角落热区边长", null, p.heat, 36..72, " dp", { number("heat", it) })
        SliderRow("触发滑动距离", null, p.distance, 24..100, " dp", { number("distance", it) })
        SliderRow("滑动选中距离", null, p.selectionDistance, 50..100, "%", { number("selectionDistance", it) })
    }
    GroupTitle("菜单外观")
    SettingsGroup {
        ToggleRow("菜单背景模糊", null, p.menuBlur, { boolean("menuBlur", it) })
        // The number of fan shortcut items is offered only from 1 to 5.
        SliderRow("扇区快捷项数量", null, p.fanCount, 1..5, " 个", { number("fanCount", it) })
        SliderRow("扇形半径", null, p.radius, 120..260, " dp", { number("radius", it) })
        SliderRow("图标直径", null, p.icon, 32..56, " dp", { number("icon", it) })
    }
}

/**
 * Follows the same key-and-value callback pattern as GestureScreen. Background dim is a percentage
 * slider from 0 to 100.
 */
@Composable
fun BehaviorScreen(
    p: WindowPreferences,
    boolean: (String, Boolean) -> Unit,
    number: (String, Int) -> Unit
) {
    SettingsGroup {
        SliderRow("背景压暗", null, p.windowDim, 0..100, "%", { number("windowDim", it) })
    }
    GroupTitle("窗口行为")
    SettingsGroup {
        ToggleRow("应用间跳转小窗打开", null, p.landscapeShareWindow, { boolean("landscapeShareWindow", it) })
        ToggleRow("通知小窗打开", null, p.notificationWindow, { boolean("notificationWindow", it) })
        ToggleRow("新开小窗时自动最小化", null, p.autoMinimizeOnOpen, { boolean("autoMinimizeOnOpen", it) })
        ToggleRow("双击空白处关闭", null, p.doubleClose, { boolean("doubleClose", it) })
        ToggleRow("贴边锁屏继续运行", null, p.keepEdgeAwake, { boolean("keepEdgeAwake", it) })
        ToggleRow("关闭小窗时结束应用", null, p.endOnClose, { boolean("endOnClose", it) })
        ToggleRow("在多任务中隐藏小窗应用", null, p.hideRecents, { boolean("hideRecents", it) })
    }
}

@Composable
fun PreventionScreen(
    p: WindowPreferences,
    boolean: (String, Boolean) -> Unit,
    blocked: () -> Unit
) {
    SettingsGroup {
        // The keys sent here are "landscape" and "keyboard", not the property names landscapeOff
        // and keyboardOff. Any handler must use these strings.
        ToggleRow("横屏时禁用", null, p.landscapeOff, { boolean("landscape", it) })
        ToggleRow("键盘弹出时禁用", null, p.keyboardOff, { boolean("keyboard", it) })
        // The subtitle shows the current size of p.blocked, so an empty set reads 0. A tap calls
        // the blocked callback rather than navigate.
        SettingRow("指定应用内禁用", subtitle = "已选择 ${p.blocked.size} 个应用", onClick = blocked)
    }
}

@Composable
fun DiagnosticsScreen(controller: WindowController) {
    val diagnostics = controller.runtime
    SettingsGroup {
        ToggleRow("显示小窗触发热区", null, controller.preferences.showHeat, { controller.boolean("showHeat", it) })
    }
    GroupTitle("小窗连接")
    SettingsGroup {
        SettingRow(
            title = "系统后端",
            subtitle = when {
                !diagnostics.received -> "尚未连接"
                !diagnostics.compatible -> "版本不一致，需要重启"
                else -> "已连接 · 协议 16"
            }
        )
        SettingRow(
            title = "SystemUI 宿主",
            subtitle = if (diagnostics.hostConnected) "已连接" else "未连接，请检查作用域并重启"
        )
        // Method references pass these controller actions directly as the click handlers.
        SettingRow("重新检查", onClick = controller::check)
    }
    GroupTitle("测试与恢复")
    SettingsGroup {
        SettingRow("触摸与键盘诊断", onClick = controller::diagnostic)
        SettingRow("使用 Chrome 测试", onClick = controller::chrome)
        SettingRow("恢复原窗口", onClick = controller::restore)
        SettingRow("打开待恢复任务", onClick = controller::reopen)
        SettingRow("允许恢复通知", onClick = controller::notifications)
    }
    GroupTitle("诊断信息")
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        // SelectionContainer lets the user select and copy the report text.
        SelectionContainer {
            // The report comes first, then a blank line, then the last recorded touch.
            Text(
                diagnostics.report + "\n\n最近手势：" + diagnostics.lastTouch,
                Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
