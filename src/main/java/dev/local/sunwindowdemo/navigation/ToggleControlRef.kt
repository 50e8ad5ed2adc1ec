/*
 * Wraps a WindowController as a no-argument function whose every call runs
 * controller.toggleControl.
 */
package dev.local.sunwindowdemo.navigation

import dev.local.sunwindowdemo.WindowController

private class ToggleControlRef(
    private val controller: WindowController,
) : () -> Unit {
    override fun invoke() { controller.toggleControl() }
}
