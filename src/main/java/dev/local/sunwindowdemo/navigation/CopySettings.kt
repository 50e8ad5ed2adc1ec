/*
 * Reads one "enabled" flag per feature from that feature's own shared-preferences file and passes
 * the feature name and flag to DiagnosticsStore.setting, one call per pair in the fixed list. All
 * reads run on the IO dispatcher.
 */
package dev.local.sunwindowdemo.navigation

import android.content.Context
import dev.local.sunwindowdemo.features.diagnostics.DiagnosticsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copySettings(context: Context) {
    withContext(Dispatchers.IO) {
        // Every feature except floating_window reads its file through this device-protected
        // context.
        val protectedContext = context.createDeviceProtectedStorageContext()
        listOf(
            "floating_window" to "corner",
            "barrage" to "barrage",
            "call_blocking" to "call_blocking",
            "edge_touch" to "edge_touch",
            "suggestions" to "suggestions",
            "motion" to "motion_access",
            "icon_layers" to "icon_layers",
            "shade" to "landscape_shade",
        ).forEach { (feature, name) ->
            // The floating window keeps its preferences in credential-protected storage
            val source = if (feature == "floating_window") context else protectedContext
            // A missing "enabled" key counts as true only for floating_window. For example,
            // barrage with no stored key reports false.
            DiagnosticsStore.setting(
                feature,
                source.getSharedPreferences(name, Context.MODE_PRIVATE)
                    .getBoolean("enabled", feature == "floating_window"),
            )
        }
    }
}
