/*
 * Draws one app row of a lazy list. The item at the index is cast to LaunchableApp and its icon
 * policy is loaded. The app settings are then shown inside a settings group, with a small spacer
 * after it. The policy is read from the shared Bundle state. It is cached across recompositions
 * and refreshed when that state changes.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.LaunchableApp
import dev.local.sunwindowdemo.core.ui.SettingsGroup

internal class AppItemContent(
    private val items: List<Any>,
    private val state: MutableState<Bundle>,
    private val context: Context,
    private val onApp: (String) -> Unit,
    private val library: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException if the item at this index is not a LaunchableApp.
        val app = items[index] as LaunchableApp
        val packageName = app.packageName
        val policiesText = state.value.getString("policies")
        // toString turns the list, or null, into text that can serve as a remember key, so a
        // changed list gives a different key.
        val originals = state.value.getStringArrayList("originals").toString()
        // Re-read the policy whenever the stored policies or originals change.
        val policy =
            remember(packageName, policiesText, originals) {
                IconPolicy.read(context, app.packageName)
            }
        SettingsGroup {
            AppSettingRow(
                app = app,
                policy = policy,
                onPolicy = onApp,
                packages = library,
            )
        }
        // Keeps a 2 dp gap between this group and the next row.
        Spacer(Modifier.height(2.dp))
    }
}
