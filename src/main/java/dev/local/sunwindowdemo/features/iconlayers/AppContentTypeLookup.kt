/*
 * Maps a list index to its item's content type by applying the function to items[index].
 */
package dev.local.sunwindowdemo.features.iconlayers

internal class AppContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
