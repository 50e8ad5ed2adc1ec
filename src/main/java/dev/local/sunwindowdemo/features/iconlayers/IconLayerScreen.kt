/*
 * Provides a Compose screen that imports an icon library from a ZIP file or a folder, toggles icon
 * replacement, and shows for each app whether a matching icon was installed. It also provides a
 * diagnostics screen that picks a layering mode, and a helper that draws an app icon into a
 * bitmap. On import, a picked URI goes to prepare on the IO dispatcher. A single source installs
 * at once; several sources open a chooser dialog first. The UI and the IO work share the cancel
 * flag, the importing state and the pending archive, and a polling loop reloads the settings and
 * matched packages every 1.5 seconds.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.LaunchableApp
import dev.local.sunwindowdemo.core.ui.Glyph
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.Hint
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.ToggleRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The bottom sheet and the chooser dialog open from inside the same composable, so every import
 * step goes through the local state declared below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IconLayerScreen(
    apps: List<LaunchableApp>,
    bottomInset: Dp = 0.dp,
    onApp: (String) -> Unit = {}
) {
    // The store calls and the IO work receive the application context, not the activity.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // The settings are kept as a State object as well as a delegate, because loadIconPackages
    // takes the holder itself.
    val settingsState = remember { mutableStateOf(IconLayerStore.read(context)) }
    var settings by settingsState
    var installed by remember { mutableStateOf<Set<String>>(emptySet()) }
    var message by remember { mutableStateOf("") }
    // The state holder is given to ArchiveDisposeEffect, which reads it at disposal time rather
    // than at composition time.
    val importingState = remember { mutableStateOf(false) }
    var importing by importingState
    var status by remember { mutableStateOf("") }
    // Negative progress means the total is unknown, and the bar below then runs indeterminate.
    var progress by remember { mutableFloatStateOf(-1f) }
    val pendingState = remember { mutableStateOf<IconArchive?>(null) }
    var pendingArchive by pendingState
    var showImport by remember { mutableStateOf(false) }
    // The flag is set from the UI and read by the IO work. Remembering it keeps one instance
    // across recompositions.
    val cancel = remember { AtomicBoolean(false) }
    // Disposal sets the cancel flag so an import still running on IO stops, and closes an archive
    // left waiting in the chooser.
    DisposableEffect(Unit) { ArchiveDisposeEffect(cancel, importingState, pendingState) }
    // Periodically reload the settings and the set of packages that have a matching icon
    LaunchedEffect(Unit) {
        // The loop stops only when the composition leaves, which cancels the effect at a
        // suspension point such as delay.
        while (true) {
            settings = withContext(Dispatchers.IO) { IconLayerStore.read(context) }
            // This runs after the settings were reassigned, so the holder passed here already
            // carries the freshly read values.
            installed = withContext(Dispatchers.IO) { loadIconPackages(context, settingsState) }
            delay(1_500)
        }
    }
    val reportProgress = remember(scope) {
        // The callback may fire on an IO thread, so the state writes are posted to the screen's
        // scope. For example, done 3 of total 12 gives 0.25, while total 0 gives -1
        // (indeterminate).
        IconArchive.Progress { text, done, total ->
            scope.launch {
                status = text
                progress = if (total > 0) done.toFloat() / total else -1f
            }
        }
    }
    // Reads the store on the calling thread, right after a toggle or a finished install.
    fun refreshState() {
        settings = IconLayerStore.read(context)
    }
    fun install(archive: IconArchive, source: IconArchive.Source) {
        // Clearing the pending archive first closes the chooser dialog, so a second source cannot
        // be picked while this install runs.
        pendingArchive = null
        importing = true
        cancel.set(false)
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { installIconResult(context, archive, source, cancel, reportProgress) }
                message = result.toString()
                refreshState()
            } catch (e: CancellationException) {
                message = "导入已取消，原图标库已保留"
            } catch (e: Exception) {
                message = e.message ?: "导入失败，原图标库已保留"
            } finally {
                importing = false
            }
        }
    }
    // tree is true when the URI comes from the folder picker and false for a single document.
    fun prepare(uri: Uri, tree: Boolean) {
        importing = true
        cancel.set(false)
        message = ""
        progress = -1f
        scope.launch {
            var archive: IconArchive? = null
            try {
                archive = withContext(Dispatchers.IO) { prepareIconArchive(context, uri, tree, cancel, reportProgress) }
                // When there is exactly one source, install sets importing back to true straight
                // away.
                importing = false
                // More than one source opens the chooser. An empty source list also lands in the
                // else branch, which gives a dialog whose only action is cancel.
                if (archive.sources.size == 1) install(archive, archive.sources.first())
                else pendingArchive = archive
            } catch (e: CancellationException) {
                // The archive is still null if prepareIconArchive itself failed, because then the
                // assignment never happened.
                archive?.close()
                message = "导入已取消，原图标库已保留"
                importing = false
            } catch (e: Exception) {
                archive?.close()
                message = e.message ?: "读取失败"
                importing = false
            }
        }
    }
    // A null URI means the user left the picker without choosing, and nothing starts.
    val openZip = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { if (it != null) prepare(it, false) }
    val openFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { if (it != null) prepare(it, true) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            Modifier.widthIn(max = 680.dp).fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 32.dp + bottomInset)
        ) {
            item {
                SettingsGroup {
                    ToggleRow("启用图标适配", null, settings.getBoolean("enabled")) {
                        IconLayerStore.enabled(context, it); refreshState()
                    }
                    ToggleRow("通知图标替换", null, settings.getBoolean("notifications")) {
                        IconLayerStore.notifications(context, it); refreshState()
                    }
                    SettingRow(
                        "导入图标库",
                        if (settings.getInt("count") > 0) "${settings.getString("title")} · ${settings.getInt("count")} 个图标 · 已安装匹配 ${apps.count { it.packageName in installed }} 个" else "ZIP 或文件夹",
                        onClick = if (importing || pendingArchive != null) null else { { showImport = true } },
                        icon = { Glyph("folder") }
                    )
                }
                if (importing) {
                    Spacer(Modifier.height(16.dp))
                    // Negative progress gives an indeterminate bar; otherwise a fraction from 0 to
                    // 1 is shown.
                    if (progress < 0f) LinearProgressIndicator(Modifier.fillMaxWidth())
                    else LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                    Text(status, Modifier.padding(12.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // This only raises the flag. The importing state stays true until the IO work
                    // notices the flag and the coroutine ends.
                    TextButton(onClick = { cancel.set(true) }) { Text("取消") }
                }
                if (message.isNotBlank()) Hint(message)
                GroupTitle("逐应用设置")
            }
            // Keys must be unique, because LazyColumn rejects duplicate keys, so two entries with
            // the same package name would throw.
            items(apps, key = { it.packageName }) { app ->
                val replaced = app.packageName in installed
                SettingRow(
                    app.label,
                    if (replaced) "已应用自定义图标" else "未找到同名图标",
                    onClick = { onApp(app.packageName) },
                    icon = { IconRowAppIcon(app) }
                )
            }
            item {
                if (apps.isEmpty()) Hint("暂无可显示的应用")
                // The error text comes from the store and is refreshed by the polling loop.
                if (!settings.getString("error").isNullOrBlank()) Hint(settings.getString("error")!!)
            }
        }
    }
    if (showImport) ModalBottomSheet(onDismissRequest = { showImport = false }) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp).padding(bottom = 24.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text("导入图标库", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(top = 4.dp, bottom = 14.dp))
            SettingsGroup {
                // The octet-stream type is included so that ZIP files which a provider labels
                // generically can still be chosen.
                SettingRow("选择 ZIP 文件", onClick = { showImport = false; openZip.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream")) })
                SettingRow("选择文件夹", onClick = { showImport = false; openFolder.launch(null) })
            }
        }
    }
    pendingArchive?.let { archive ->
        fun dismiss() { pendingArchive = null; scope.launch(Dispatchers.IO) { archive.close() } }
        AlertDialog(
            onDismissRequest = { dismiss() },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { dismiss() }) { Text("取消") } },
            title = { Text("选择要安装的图标包") },
            text = {
                LazyColumn { items(archive.sources) { source ->
                    TextButton({ install(archive, source) }, Modifier.fillMaxWidth()) {
                        Text(source.title, Modifier.fillMaxWidth(), textAlign = TextAlign.Start)
                    }
                } }
            }
        )
    }
}

/**
 * Reads the store once at first composition. After that it rereads only on the refresh row or a
 * mode pick, with no polling.
 */
@Composable
fun IconDiagnosticsScreen() {
    val ctx = LocalContext.current
    var settings by remember { mutableStateOf(IconLayerStore.read(ctx)) }
    SettingsGroup {
        SettingRow("桌面连接状态", "${settings.getString("status")} · 已加载 ${settings.getInt("loaded")} 个")
        SettingRow("刷新状态", onClick = { settings = IconLayerStore.read(ctx) })
    }
    GroupTitle("图标分层实验"); SettingsGroup {
        // The list index, from 0 to 2, is the mode number that is saved and compared below.
        listOf("保留 Demo 原图", "粉色双层 Demo", "薄荷色双层 Demo").forEachIndexed { mode, label ->
            SettingRow(label, onClick = {
                IconLayerStore.save(ctx, mode); settings = IconLayerStore.read(ctx)
            }, trailing = { RadioButton(settings.getInt("mode") == mode, null) })
        }
    }
    settings.getString("error")?.takeIf { it.isNotBlank() }?.let { Hint(it) }
}

/**
 * remember is keyed on the package and the drawable, so the 96×96 bitmap is drawn again only when
 * one of them changes.
 */
@Composable
internal fun IconRowAppIcon(app: LaunchableApp) {
    val bitmap = remember(app.packageName, app.icon) {
        app.icon?.let { drawable ->
            val image = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
            // The drawable's bounds are saved and restored after drawing, so whoever else draws
            // this drawable keeps its own bounds.
            val bounds = Rect(drawable.bounds)
            drawable.setBounds(0, 0, 96, 96)
            drawable.draw(Canvas(image))
            drawable.bounds = bounds
            image.asImageBitmap()
        }
    }
    // An app without an icon gets the generic glyph; otherwise the bitmap is scaled to 42dp.
    if (bitmap == null) Glyph("apps") else Image(bitmap, null, Modifier.size(42.dp))
}
