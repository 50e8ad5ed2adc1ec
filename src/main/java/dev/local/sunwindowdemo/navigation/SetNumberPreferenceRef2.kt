/*
 * Wraps a WindowController as a (String, Int) function that passes every key and value to
 * controller.number.
 */
package dev.local.sunwindowdemo.navigation

import dev.local.sunwindowdemo.WindowController

private class SetNumberPreferenceRef2(
    private val controller: WindowController,
) : (String, Int) -> Unit {
    override fun invoke(key: String, value: Int) { controller.number(key, value) }
}
