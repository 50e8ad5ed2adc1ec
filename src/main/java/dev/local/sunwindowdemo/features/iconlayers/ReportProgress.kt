/*
 * Publishes a progress message and fraction into Compose state. For example, done 3 of total 12
 * gives 0.25, while total 0 gives -1.
 */
package dev.local.sunwindowdemo.features.iconlayers

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal suspend fun reportProgress(
    text: String,
    total: Int,
    done: Int,
    progress: MutableState<String?>,
    fraction: MutableFloatState,
) {
    progress.value = text
    // A negative fraction marks progress of unknown length.
    fraction.floatValue = if (total > 0) done.toFloat() / total else -1f
}
