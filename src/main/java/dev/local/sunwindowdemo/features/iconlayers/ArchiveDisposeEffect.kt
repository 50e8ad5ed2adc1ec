/*
 * Serves as the disposal handler for a Compose DisposableEffect. It raises the shared cancel flag
 * and closes the pending archive, unless an import is still busy with it.
 */
package dev.local.sunwindowdemo.features.iconlayers

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

internal class ArchiveDisposeEffect(
    private val cancel: AtomicBoolean,
    private val busy: MutableState<Boolean>,
    private val pending: MutableState<IconArchive?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is raised whether or not an import is busy.
        cancel.set(true)
        // A running import still owns the pending archive, so only close it when idle.
        if (!busy.value) {
            pending.value?.close()
        }
    }
}
