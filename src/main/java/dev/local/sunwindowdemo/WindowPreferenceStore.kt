/*
 * Reads and writes the window preferences through `Config` and the shared preferences it exposes.
 * Every write is checked or sanitised first and then followed by `ConfigProvider.changed`.
 * `read()` gathers every setting into one `WindowPreferences` snapshot.
 */
package dev.local.sunwindowdemo

import android.content.Context
import android.content.SharedPreferences

internal class WindowPreferenceStore(private val context: Context) {
    private val config = Config(context)
    /**
     * Throws at construction if `Config` has no preferences instance.
     */
    val preferences: SharedPreferences = config.prefs!!

    /**
     * The collections are copied, so the snapshot does not share them with `config`.
     */
    fun read(): WindowPreferences = WindowPreferences(
        enabled = config.enabled(),
        apps = config.targets().toList(),
        targetLabels = config.targetLabels().toMap(),
        blocked = config.blocked().toSet(),
        heat = config.heat(),
        distance = config.distance(),
        selectionDistance = config.selectionDistance(),
        radius = config.radius(),
        icon = config.icon(),
        fanCount = config.fanCount(),
        hideTopHint = config.hideTopHint(),
        showHeat = config.showHeat(),
        menuBlur = config.menuBlur(),
        windowDim = config.windowDim(),
        landscapeOff = config.landscapeOff(),
        keyboardOff = config.keyboardOff(),
        autoMinimizeOnOpen = config.autoMinimizeOnOpen(),
        endOnClose = config.endOnClose(),
        keepEdgeAwake = config.keepEdgeAwake(),
        hideRecents = config.hideRecents(),
        doubleClose = config.doubleClose(),
        notificationWindow = config.notificationWindow(),
        landscapeShareWindow = config.landscapeShareWindow(),
    )

    fun boolean(key: String, value: Boolean) {
        // Any key not in this list throws `IllegalArgumentException` before anything is written.
        require(key in setOf(
            "enabled",
            "hideTopHint",
            "showHeat",
            "menuBlur",
            "landscape",
            "keyboard",
            "hideRecents",
            "doubleClose",
            "notificationWindow",
            "landscapeShareWindow",
            "autoMinimizeOnOpen",
            "endOnClose",
            "keepEdgeAwake",
        ))
        preferences.edit().putBoolean(key, value).apply()
        ConfigProvider.changed(context)
    }

    fun number(key: String, value: Int) {
        // An unknown key throws `IllegalStateException`, while out-of-range values are clamped
        // rather than rejected.
        val range = when (key) {
            "heat" -> 36..72
            "selectionDistance" -> 50..100
            "distance" -> 24..100
            "radius" -> 120..260
            "icon" -> 32..56
            "fanCount" -> 1..5
            "windowDim" -> 0..100
            else -> error("Unknown preference")
        }
        // For example, heat 80 is saved as 72 and fanCount 0 is saved as 1.
        preferences.edit().putInt(key, value.coerceIn(range)).apply()
        ConfigProvider.changed(context)
    }

    fun apps(packages: List<String>) {
        // Invalid keys are removed and duplicates collapsed, with the first occurrence order kept.
        config.targets(packages.filter(ShortcutTarget::validKey).distinct())
        ConfigProvider.changed(context)
    }

    fun blocked(packages: Set<String>) {
        // The set is filtered with `Rules.validPackage`, so invalid names are dropped without any
        // error.
        preferences.edit().putStringSet(
            "blocked",
            packages.filter(Rules::validPackage).toSet()
        ).apply()
        ConfigProvider.changed(context)
    }

    companion object {
        const val MAX_TARGETS = 12
    }
}
