package dev.local.sunwindowdemo.core.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Renders nothing, as an empty row slot.
 */
private val rowScopeLambda: (@Composable RowScope.() -> Unit) = {}

/**
 * AutoMirrored flips the arrow in right-to-left layouts; screen readers announce the description.
 */
private val backIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
    )
}
