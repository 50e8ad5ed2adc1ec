/*
 * Keeps two composable lambdas that capture nothing as object properties, so every use shares one
 * instance: a progress bar and a hint for an empty list.
 */
@file:Suppress(
    "UnusedReceiverParameter",
    "ktlint:standard:no-empty-first-line-in-method-block",
    "ktlint:standard:max-line-length",
)

package dev.local.sunwindowdemo.features.floatingwindow.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.local.sunwindowdemo.core.ui.Hint

object ComposableSingletonsAppPickerScreenKt {
    /**
     * Spans the item's full width with 16 dp of space above and below.
     */
    internal val `progressItemLambda`: @Composable LazyItemScope.() -> Unit =
        {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        vertical = 16.dp,
                    ),
            )
        }

    /**
     * The LazyItemScope receiver means this is used as the content of a lazy list item.
     */
    internal val `emptyHintLambda`: @Composable LazyItemScope.() -> Unit =
        {
            Hint(text = "暂无可显示的应用")
        }
}
