/*
 * Exposes WindowController.boolean as a (String, Boolean) function that passes each call's key and
 * value through unchanged.
 */
package dev.local.sunwindowdemo.navigation

import dev.local.sunwindowdemo.WindowController

private class SetBooleanPreferenceRef3(
    private val controller: WindowController,
) : (String, Boolean) -> Unit {
    override fun invoke(key: String, value: Boolean) { controller.boolean(key, value) }
}
