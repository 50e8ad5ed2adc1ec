/*
 * Reads the stored icon layer state as a Bundle through IconLayerStore.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context
import android.os.Bundle

internal suspend fun loadIconLayerState(context: Context): Bundle =
    IconLayerStore.read(context)
