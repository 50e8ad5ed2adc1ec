/*
 * Lists library packages for the bundle's "generation" string, falling back to an empty string
 * when the key is absent, and collapses duplicates into a set.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.MutableState

internal suspend fun loadIconPackages(context: Context, state: MutableState<Bundle>): Set<String> =
    IconLibrary.packages(context, state.value.getString("generation", "")).toSet()
