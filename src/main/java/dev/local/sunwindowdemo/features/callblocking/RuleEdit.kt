package dev.local.sunwindowdemo.features.callblocking

/**
 * Data class equality compares slot, index and value together.
 */
internal data class RuleEdit(val slot: Int, val index: Int?, val value: String)
