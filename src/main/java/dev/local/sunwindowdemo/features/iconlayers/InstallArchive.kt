package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Installs one source as IconLayerScreen's install does: the chooser is hidden first, the archive
 * is closed once installing ends, and the settings are read again after a success.
 */
internal fun installArchive(
    cancel: AtomicBoolean,
    scope: CoroutineScope,
    pending: MutableState<IconArchive?>,
    busy: MutableState<Boolean>,
    context: Context,
    reporter: IconArchive.Progress,
    message: MutableState<String>,
    state: MutableState<Bundle>,
    archive: IconArchive,
    source: IconArchive.Source,
) {
    pending.value = null
    busy.value = true
    cancel.set(false)
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) { installIconResult(context, archive, source, cancel, reporter) }
            message.value = result.toString()
            state.value = IconLayerStore.read(context)
        } catch (e: CancellationException) {
            message.value = "导入已取消，原图标库已保留"
        } catch (e: Exception) {
            message.value = e.message ?: "导入失败，原图标库已保留"
        } finally {
            busy.value = false
        }
    }
}
