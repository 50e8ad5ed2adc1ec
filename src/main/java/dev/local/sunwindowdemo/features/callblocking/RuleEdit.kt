package dev.local.sunwindowdemo.features.callblocking

/**
 * A null index means a new rule is being added. Otherwise it is the position of the rule being
 * edited in that slot's pattern list.
 *
 * Data class equality compares slot, index and value together.
 */
internal data class RuleEdit(val slot: Int, val index: Int?, val value: String)
