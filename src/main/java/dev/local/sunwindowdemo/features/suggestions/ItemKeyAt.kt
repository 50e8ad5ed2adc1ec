package dev.local.sunwindowdemo.features.suggestions

// Maps a list index to the key of the item at that index.
internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Keys must be unique per list, and an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
