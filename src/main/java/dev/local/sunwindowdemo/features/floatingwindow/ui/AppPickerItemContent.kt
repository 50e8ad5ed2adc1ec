/*
 * Renders one row of an app-picker lazy list. It takes the app at the given index and marks it
 * excluded when its package name is in the excluded set. It then draws a clickable row with the
 * app icon, the label, the package name and a checkbox showing that state. Row clicks and checkbox
 * changes go to handler objects built from the controller, the exclusion flag, the set and the
 * app. These handlers are remembered, so they are rebuilt only when one of those inputs changes.
 */
package dev.local.sunwindowdemo.features.floatingwindow.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.LaunchableApp
import dev.local.sunwindowdemo.WindowController
import dev.local.sunwindowdemo.features.barrage.BarrageAppIcon

class AppPickerItemContent(
    private val items: List<LaunchableApp>,
    private val excluded: Set<String>,
    private val controller: WindowController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val app = items[index]
        // Exclusion is matched by package name, so two entries sharing a package name show the
        // same checked state.
        val isExcluded = excluded.contains(app.packageName)
        Surface(
            shape = RoundedCornerShape(4.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            // Keying on isExcluded and the set means a handler holding an outdated exclusion flag
            // is never reused after the set changes.
            val toggle = remember(controller, isExcluded, excluded, app) {
                AppToggleClick(controller, isExcluded, excluded, app)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = toggle)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(
                    14.dp,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BarrageAppIcon(app)
                // Weight 1f gives the label column all width left between the icon and the
                // checkbox, so long names don't push the checkbox out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = app.label,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = app.packageName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                val onChange = remember(controller, isExcluded, excluded, app) {
                    AppCheckedChange(controller, isExcluded, excluded, app)
                }
                // The checkbox semantics depend only on the app, so they are rebuilt only when the
                // row shows a different app.
                val checkboxSemantics = remember(app) { AppCheckboxSemantics(app) }
                Checkbox(
                    checked = isExcluded,
                    onCheckedChange = onChange,
                    // Per-item semantics for the checkbox.
                    modifier = Modifier.semantics(
                        mergeDescendants = false,
                        properties = checkboxSemantics,
                    ),
                )
            }
        }
    }
}
