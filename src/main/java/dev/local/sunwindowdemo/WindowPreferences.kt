/*
 * Holds a group of on/off flags, integer values and string collections as one read-only value,
 * with a default for each field so any field can be left out.
 */
package dev.local.sunwindowdemo

/**
 * Equality and copy() cover every field, so changing one value means building a new instance with
 * copy(); blocked is a Set and holds no duplicates, while apps is a List that keeps order.
 */
data class WindowPreferences(
    val enabled: Boolean = true,
    val apps: List<String> = emptyList(),
    val targetLabels: Map<String, String> = emptyMap(),
    val blocked: Set<String> = emptySet(),
    val heat: Int = 36,
    val distance: Int = 42,
    val selectionDistance: Int = 90,
    val radius: Int = 180,
    val icon: Int = 44,
    val fanCount: Int = 4,
    val hideTopHint: Boolean = false,
    val showHeat: Boolean = false,
    val menuBlur: Boolean = false,
    val windowDim: Int = 20,
    val landscapeOff: Boolean = true,
    val keyboardOff: Boolean = true,
    val autoMinimizeOnOpen: Boolean = true,
    val endOnClose: Boolean = false,
    val keepEdgeAwake: Boolean = false,
    val hideRecents: Boolean = false,
    val doubleClose: Boolean = false,
    val notificationWindow: Boolean = true,
    val landscapeShareWindow: Boolean = true,
)
