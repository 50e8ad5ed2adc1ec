/*
 * A key function that returns null for every value, so no item gets its own key.
 */
package dev.local.sunwindowdemo.features.iconlayers

internal object NoAppKey : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}
