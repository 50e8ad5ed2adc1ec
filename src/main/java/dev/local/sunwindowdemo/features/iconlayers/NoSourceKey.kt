/*
 * A key function that returns null for every value, so no source item gets its own key.
 */
package dev.local.sunwindowdemo.features.iconlayers

internal object NoSourceKey : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}
