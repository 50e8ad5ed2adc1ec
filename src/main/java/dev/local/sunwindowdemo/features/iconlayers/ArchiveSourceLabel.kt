/*
 * Shows a source's title, its completeCount() result and a fixed suffix as full-width text inside
 * a row.
 */
package dev.local.sunwindowdemo.features.iconlayers

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun RowScope.ArchiveSourceLabel(source: IconArchive.Source) {
    // completeCount() is called again on every recomposition.
    Text(
        text = "${source.title} · ${source.completeCount()} 个",
        modifier = Modifier
            .fillMaxWidth(),
    )
}
