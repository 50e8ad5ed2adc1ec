/*
 * Holds one credited project's name, owner, license, usage text and optional URL.
 */
package dev.local.sunwindowdemo.home

internal data class Notice(
    val name: String,
    val owner: String,
    val license: String,
    val usage: String,
    val url: String?,
)
