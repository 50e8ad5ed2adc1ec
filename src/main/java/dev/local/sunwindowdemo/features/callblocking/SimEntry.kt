/*
 * Pairs a SIM slot number with its display name and subscription ID.
 */
package dev.local.sunwindowdemo.features.callblocking

internal data class SimEntry(val slot: Int, val name: String, val subscriptionId: Int)
