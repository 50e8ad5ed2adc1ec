/*
 * Renders a Compose screen that drives DiagnosticsStore and shows its state. It connects the store
 * to the current context and keeps a local snapshot of the store's state, refreshed every 500 ms
 * and after each button action. Start, stop and clear call the store directly. Export first asks
 * the user for a target document, then writes to it on the IO dispatcher. A shared busy flag
 * disables every button while an export runs, and a message line reports the last action's
 * outcome.
 */
package dev.local.sunwindowdemo.features.diagnostics

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Local diagnostics controls: start and stop recording, export the record as a ZIP
 * to a user-chosen document, or clear it.
 */
@Composable
fun DiagnosticsScreen(bottomInset: Dp = 0.dp) {
    val context = LocalContext.current
    // Keyed on context, so it runs again if the context instance changes; it runs after
    // composition, so the first state() read below can happen before connect.
    LaunchedEffect(context) { DiagnosticsStore.connect(context) }
    val scope = rememberCoroutineScope()
    // This snapshot only changes when the poll loop or a button handler re-reads it; the buttons'
    // enabled checks depend on it.
    var state by remember { mutableStateOf(DiagnosticsStore.state()) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri ->
        if (uri != null) {
            // Set before launching so the buttons disable at once; the finally block clears it on
            // both success and failure.
            busy = true
            scope.launch {
                // The message is whichever value the try or catch branch yields; any Exception
                // from export produces the failure text.
                message = try {
                    withContext(Dispatchers.IO) { DiagnosticsStore.export(context, uri) }
                    "已导出到所选文档；请自行决定是否分享。"
                } catch (_: Exception) {
                    "导出失败（文档可能不完整），请重新选择位置。"
                } finally { busy = false }
            }
        }
    }
    // Poll the store so the status line stays current while recording.
    LaunchedEffect(Unit) { while (true) { state = DiagnosticsStore.state(); delay(500) } }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("模块诊断 · 本地记录")
        Text("开始记录 → 复现问题 → 停止 → 导出 ZIP。仅记录接入本功能的模块事件和安全状态，不是完整系统日志；未采集 logcat、LSPosed 系统范围日志，不请求 su，不自动上传。")
        Text("不收集通知/消息正文、电话号码、剪贴板、SSID、原始异常或完整设置。导出包含模块版本、SDK、机型、已观察到的模块进程及明确接入的设置布尔值。")
        Text("最多 10 分钟 / 256 KiB，达到任一上限自动停止。仅内存保留，停止后最多 24 小时；模块应用进程退出即丢失。再次开始会覆盖旧记录。已导出的文件由你管理，不受自动清理控制。")
        // The status line is built from the "recording" and "bytes" keys of the snapshot.
        Text(if (state.getBoolean("recording")) "正在记录 · ${state.getInt("bytes")} 字节" else "已停止 · ${state.getInt("bytes")} 字节")
        // A missing "seen" value becomes an empty string, which shows the fallback text instead.
        val seen = state.getString("seen").orEmpty()
        Text("已观察模块进程：${seen.ifEmpty { "未知（尚未接入/未上报不代表未加载）" }}")
        // After starting, it logs an "app" event and re-reads the state rather than waiting up to
        // 500 ms for the poll.
        Button(
            onClick = {
                DiagnosticsStore.start()
                Diagnostics.event(context, "app", "process_loaded")
                state = DiagnosticsStore.state()
                message = "请等相关模块进程出现在已观察列表后复现问题，再停止记录。"
            },
            enabled = !busy && !state.getBoolean("recording"),
        ) { Text("开始记录") }
        Button(
            onClick = { DiagnosticsStore.stop(); state = DiagnosticsStore.state() },
            enabled = !busy && state.getBoolean("recording"),
        ) { Text("停止记录") }
        // Export is enabled only when recording is stopped and at least one byte is held; at 0
        // bytes it stays disabled. The file name is only the picker's suggested default.
        OutlinedButton(
            onClick = { exportLauncher.launch("native-complements-diagnostics.zip") },
            enabled = !busy && !state.getBoolean("recording") && state.getInt("bytes") > 0,
        ) { Text("选择位置导出 ZIP") }
        // Clear is guarded only by busy, so it also works while recording.
        OutlinedButton(onClick = { DiagnosticsStore.clear(); state = DiagnosticsStore.state(); message = "本地记录已删除。" }, enabled = !busy) { Text("删除记录") }
        if (message.isNotEmpty()) Text(message)
    }
}
