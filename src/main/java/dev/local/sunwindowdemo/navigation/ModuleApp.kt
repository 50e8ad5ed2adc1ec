/*
 * Chooses and lays out the screen for the current Page inside a shared SettingsPage shell that
 * supplies the title, the back action and page-specific toolbar actions. The caller owns the
 * current page and passes navigate and back callbacks, which ModuleApp hands down so screens can
 * open other pages. App lists, preferences and setting callbacks come from the WindowController.
 * Some pages fill the body with their own layout, while the rest are stacked in one scrolling
 * column. Private helpers add the overflow menus for the motion and icon-layer pages, a developer
 * tools page, and a status text read from device-protected shared preferences.
 */
package dev.local.sunwindowdemo.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.local.sunwindowdemo.WindowController
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.SettingsPage
import dev.local.sunwindowdemo.features.barrage.BarrageHistoryScreen
import dev.local.sunwindowdemo.features.barrage.BarrageScreen
import dev.local.sunwindowdemo.features.callblocking.CallBlockingScreen
import dev.local.sunwindowdemo.features.callblocking.CallBlockingStore
import dev.local.sunwindowdemo.features.diagnostics.DiagnosticsScreen
import dev.local.sunwindowdemo.features.edgetouch.EdgeTouchScreen
import dev.local.sunwindowdemo.features.floatingwindow.ui.AppPickerScreen
import dev.local.sunwindowdemo.features.floatingwindow.ui.BehaviorScreen
import dev.local.sunwindowdemo.features.floatingwindow.ui.DiagnosticsScreen
import dev.local.sunwindowdemo.features.floatingwindow.ui.GestureScreen
import dev.local.sunwindowdemo.features.floatingwindow.ui.PreventionScreen
import dev.local.sunwindowdemo.features.floatingwindow.ui.WindowScreen
import dev.local.sunwindowdemo.features.iconlayers.IconAppScreen
import dev.local.sunwindowdemo.features.iconlayers.IconDiagnosticsScreen
import dev.local.sunwindowdemo.features.iconlayers.IconLayerScreen
import dev.local.sunwindowdemo.features.iconlayers.IconLayerStore
import dev.local.sunwindowdemo.features.motion.MotionScreen
import dev.local.sunwindowdemo.features.motion.MotionStore
import dev.local.sunwindowdemo.features.shade.ShadeScreen
import dev.local.sunwindowdemo.features.suggestions.SuggestionScreen
import dev.local.sunwindowdemo.home.AboutScreen
import dev.local.sunwindowdemo.home.HomeScreen
import dev.local.sunwindowdemo.home.LicensesScreen
import kotlinx.coroutines.launch

@Composable
fun ModuleApp(controller: WindowController, page: Page, navigate: (Page) -> Unit, back: () -> Unit, appPackage: String? = null, openIconApp: (String) -> Unit = {}) {
    val context = LocalContext.current
    // The app is looked up only on the IconApp page. It is null when appPackage is null or no
    // app's packageName matches, and IconAppScreen receives that null as is.
    val iconApp = if (page == Page.IconApp) controller.apps.find { it.packageName == appPackage } else null
    // When no app is found, the title falls back to a fixed label. All other pages use the Page's
    // own title.
    val title = if (page == Page.IconApp) iconApp?.label ?: "图标设置" else page.title
    // Home passes no back callback, so the shell gets null there. Every other page gets the
    // caller's back.
    SettingsPage(title, if (page == Page.Home) null else back, actions = {
        if (page == Page.Motion) MotionActions()
        if (page == Page.IconLayers) IconLayerActions()
    }) { bottom ->
        when (page) {
            // Calls and Records share one screen. The boolean is true only on Records, and the
            // screen's callback always opens Records.
            Page.Calls, Page.Records -> CallBlockingScreen(page == Page.Records, bottom) { navigate(Page.Records) }
            Page.EdgeTouch -> EdgeTouchScreen(bottom)
            Page.Shade -> ShadeScreen(bottom)
            // Motion and Barrage also receive catalogLoaded, so they can tell an empty app list
            // from one that has not loaded yet.
            Page.Motion -> MotionScreen(controller.apps, controller.catalogLoaded, bottom)
            Page.Barrage -> BarrageScreen(controller.apps, controller.catalogLoaded, bottom) { navigate(Page.BarrageHistory) }
            Page.BarrageHistory -> BarrageHistoryScreen(controller.apps, bottom)
            Page.IconLayers -> IconLayerScreen(controller.apps, bottom, openIconApp)
            Page.IconApp -> IconAppScreen(iconApp, bottom)
            Page.Blocked -> AppPickerScreen(controller, bottom)
            // Remaining pages share a scrolling column that leaves room for the bottom inset
            else -> Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp, bottom = 24.dp + bottom)
            ) {
                // Pages handled by the outer when never reach this inner when, which is why its
                // trailing else is empty.
                when (page) {
                    Page.Home -> HomeScreen(
                        { navigate(Page.Window) },
                        { navigate(Page.About) },
                        { navigate(Page.Calls) },
                        { navigate(Page.EdgeTouch) },
                        { navigate(Page.Suggestions) },
                        { navigate(Page.Motion) },
                        { navigate(Page.IconLayers) },
                        { navigate(Page.Barrage) },
                        { navigate(Page.Shade) }
                    )
                    // WindowScreen gets navigate itself rather than fixed lambdas, so it can open
                    // any page.
                    Page.Window -> WindowScreen(controller.preferences, navigate, controller::toggleControl)
                    Page.Suggestions -> SuggestionScreen(controller)
                    // The controller's boolean and number methods are passed as function
                    // references, so these screens call back into the controller without holding
                    // it.
                    Page.Gestures -> GestureScreen(controller.preferences, controller::boolean, controller::number)
                    Page.Behavior -> BehaviorScreen(controller.preferences, controller::boolean, controller::number)
                    Page.Prevention -> PreventionScreen(controller.preferences, controller::boolean) { navigate(Page.Blocked) }
                    Page.About -> AboutScreen({ navigate(Page.Licenses) }, { navigate(Page.Tools) }) { navigate(Page.Logs) }
                    Page.Logs -> {
                        // Keyed on Unit, so the settings snapshot for the logs is taken once each
                        // time the Logs page enters composition, not on every recomposition.
                        LaunchedEffect(Unit) { copySettings(context) }
                        // This call and the one on the Diagnostics page share a simple name. The
                        // argument type, bottom here and controller there, picks which of the two
                        // imported DiagnosticsScreen functions runs.
                        DiagnosticsScreen(bottom)
                    }
                    Page.Licenses -> LicensesScreen()
                    // The first callback opens window diagnostics and the second opens icon
                    // diagnostics.
                    Page.Tools -> DeveloperTools({ navigate(Page.Diagnostics) }) { navigate(Page.IconDiagnostics) }
                    Page.Diagnostics -> DiagnosticsScreen(controller)
                    Page.IconDiagnostics -> IconDiagnosticsScreen()
                    else -> {}
                }
            }
        }
    }
}

/**
 * Shows an overflow menu whose items apply one bulk mode to every app through MotionStore.all.
 */
@Composable
private fun MotionActions() {
    val context = LocalContext.current
    // The menu flag is remembered across recompositions and cleared on dismiss or after any item
    // is chosen.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) { Text("⋮", fontSize = 24.sp) }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The position in this list is the mode passed to MotionStore.all, so the third label
            // sends 2. Reordering the labels changes which mode each one applies.
            listOf("全部允许使用", "全部前 7 秒限制", "全部始终限制").forEachIndexed { index, label ->
                DropdownMenuItem(text = { Text(label) }, onClick = {
                    MotionStore.all(context, index)
                    expanded = false
                })
            }
        }
    }
}

/**
 * Supplies a refresh button and an overflow menu whose single item opens a confirmation dialog
 * before all icons are reset.
 */
@Composable
private fun IconLayerActions() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    // The refresh runs directly in the click handler, and the toast only confirms that the request
    // was sent.
    IconButton(onClick = {
        IconLayerStore.refreshAll(context)
        Toast.makeText(context, "已请求刷新图标", Toast.LENGTH_SHORT).show()
    }) {
        Icon(Icons.Rounded.Refresh, "刷新图标")
    }
    Box {
        IconButton(onClick = { expanded = true }) { Text("⋮", fontSize = 24.sp) }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(text = { Text("重置全部图标") }, onClick = {
                expanded = false
                confirmReset = true
            })
        }
    }
    // The dialog exists only while confirmReset is true. Confirm clears the flag before launching
    // removeIconLibrary in the composition-bound scope, so that work is cancelled if these actions
    // leave composition.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    scope.launch { removeIconLibrary(context) }
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("取消") } },
            title = { Text("重置全部图标？") }
        )
    }
}

/**
 * Shows entry rows to the two diagnostics pages and status lines for the other services. Those
 * status lines come from snapshots taken when the page enters composition and are refreshed only
 * by the last row.
 */
@Composable
private fun DeveloperTools(onWindow: () -> Unit, onIcons: () -> Unit) {
    val context = LocalContext.current
    // remember has no keys, so each store is read once per entry into composition and not on every
    // recomposition.
    var callConfig by remember { mutableStateOf(CallBlockingStore.readConfig(context)) }
    var motionConfig by remember { mutableStateOf(MotionStore.read(context)) }
    var rotation by remember { mutableStateOf(rotationStatus(context)) }
    SettingsGroup {
        SettingRow("小窗诊断与恢复", onClick = onWindow)
        SettingRow("图标实验与诊断", onClick = onIcons)
    }
    GroupTitle("其他服务")
    SettingsGroup {
        // A non-blank backend_error wins. Otherwise a seen time of 0 gives the not-connected text,
        // and any other value shows backend_version. For example, an error of "" with a seen time
        // of 0 shows not connected. The two stores use different seen keys, backend_seen_at here
        // and backend_seen below.
        SettingRow("来电拦截", callConfig.getString("backend_error")?.takeIf { it.isNotBlank() }
            ?: if (callConfig.getLong("backend_seen_at") == 0L) "尚未连接" else "最近运行版本：${callConfig.getString("backend_version")}")
        SettingRow("加速度传感器控制", motionConfig.getString("backend_error")?.takeIf { it.isNotBlank() }
            ?: if (motionConfig.getLong("backend_seen") == 0L) "尚未连接" else "最近运行版本：${motionConfig.getString("backend_version")}")
        SettingRow("旋转建议诊断", rotation)
        // Refreshing reassigns all three states, which recomposes every status row at once.
        SettingRow("刷新状态", onClick = {
            callConfig = CallBlockingStore.readConfig(context)
            motionConfig = MotionStore.read(context)
            rotation = rotationStatus(context)
        })
    }
}

/**
 * Reads from device-protected storage, so the values can be read before the user unlocks the
 * device.
 */
private fun rotationStatus(context: Context): String {
    val preferences = context.createDeviceProtectedStorageContext()
        .getSharedPreferences("rotation_status", Context.MODE_PRIVATE)
    // Each key becomes one line in the form key: value, in this list's order, and a key with no
    // stored string shows a fixed placeholder. The result always has eight lines.
    return listOf("version", "hook", "launcher_hook", "request", "host", "settings", "window", "click")
        .joinToString("\n") { key -> "$key: ${preferences.getString(key, "尚无记录")}" }
}
