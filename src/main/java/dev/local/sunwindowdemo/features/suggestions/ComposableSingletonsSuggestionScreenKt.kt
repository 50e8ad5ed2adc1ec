/*
 * Holds two fixed composable lambdas in object fields. Each is built once and shared by every
 * caller, rather than being allocated again on each recomposition.
 */
package dev.local.sunwindowdemo.features.suggestions

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import dev.local.sunwindowdemo.core.ui.Glyph

public object ComposableSingletonsSuggestionScreenKt {
    internal val leadingGlyph: @Composable () -> Unit = {
        Glyph("spark")
    }

    /**
     * The content description is null, so accessibility services treat the chevron as decorative.
     */
    internal val trailingChevron: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
