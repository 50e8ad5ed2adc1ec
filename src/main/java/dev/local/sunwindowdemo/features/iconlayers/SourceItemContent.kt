/*
 * Draws one import-source button in a lazy list. The item at the index is cast to
 * IconArchive.Source. Its click action is an IconArchiveInstallAction, which is given the archive,
 * the shared cancel flag, the coroutine scope and the pending, busy, message and state holders.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicBoolean

internal class SourceItemContent(
    private val items: List<Any>,
    private val cancel: AtomicBoolean,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val reporter: IconArchive.Progress,
    private val archive: IconArchive,
    private val pending: MutableState<IconArchive?>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val state: MutableState<Bundle>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val source = items[index] as IconArchive.Source
        val sourceAction =
            remember(cancel, coroutineScope, context, reporter, archive, source) {
                IconArchiveInstallAction(
                    archive, source, cancel, coroutineScope, pending,
                    busy, context, reporter, message, state,
                )
            }
        // The label is drawn by ArchiveSourceLabel from the same source.
        TextButton(onClick = sourceAction) { ArchiveSourceLabel(source) }
    }
}
