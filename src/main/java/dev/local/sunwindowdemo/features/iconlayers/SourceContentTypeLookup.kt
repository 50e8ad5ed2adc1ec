/*
 * Maps a list index to its source's content type by applying the function to items[index].
 */
package dev.local.sunwindowdemo.features.iconlayers

internal class SourceContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
