/*
 * Holds two fixed composable slots for the barrage history screen: an empty-state hint shaped as a
 * lazy list item, and the label placed inside a clear-history button's row.
 */
package dev.local.sunwindowdemo.features.barrage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.local.sunwindowdemo.core.ui.Hint

internal object BarrageHistoryScreenContent {
    val emptyHistoryHint: @Composable LazyItemScope.() -> Unit = {
        Hint(text = "\u6682\u65e0\u5f39\u5e55\u8bb0\u5f55")
    }

    val clearHistoryButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "\u6e05\u7a7a\u8bb0\u5f55")
    }
}
