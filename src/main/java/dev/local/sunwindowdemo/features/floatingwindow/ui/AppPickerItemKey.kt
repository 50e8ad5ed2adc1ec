/*
 * Turns a per-app key function into an index-based one by looking up each index in items.
 */
package dev.local.sunwindowdemo.features.floatingwindow.ui

import dev.local.sunwindowdemo.LaunchableApp

class AppPickerItemKey(
    private val key: (LaunchableApp) -> Any,
    private val items: List<LaunchableApp>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
