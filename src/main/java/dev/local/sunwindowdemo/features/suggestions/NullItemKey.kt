package dev.local.sunwindowdemo.features.suggestions

// Gives every item a null content type.
internal object NullItemKey : (Any) -> Any? {
    /**
     * The item is ignored, so every item shares one content type.
     */
    override fun invoke(it: Any): Any? = null
}
