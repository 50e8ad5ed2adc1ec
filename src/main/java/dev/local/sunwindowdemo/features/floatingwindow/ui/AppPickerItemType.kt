/*
 * Turns a per-app content-type function into an index-based one by looking up each index in items.
 */
package dev.local.sunwindowdemo.features.floatingwindow.ui

import dev.local.sunwindowdemo.LaunchableApp

class AppPickerItemType(
    private val contentType: (LaunchableApp) -> Any?,
    private val items: List<LaunchableApp>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
