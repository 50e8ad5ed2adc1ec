package dev.local.sunwindowdemo.features.floatingwindow.ui

// Default content type: every item maps to null.
object AppPickerNoContentType : (Any?) -> Any? {
    /**
     * Null is a valid type, so all items count as compatible for reuse.
     */
    override fun invoke(item: Any?) = null
}
