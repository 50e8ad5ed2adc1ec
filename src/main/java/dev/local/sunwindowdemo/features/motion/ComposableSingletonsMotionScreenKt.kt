/*
 * Holds fixed composable lambdas, created once as object properties, that the motion screen can
 * pass as list-item and button content instead of building new lambdas on each recomposition.
 */
package dev.local.sunwindowdemo.features.motion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.Hint

// Shared, state-free composable lambdas used by the motion screen.
internal object ComposableSingletonsMotionScreenKt {
    /**
     * Section heading for the list.
     */
    val groupTitleItem: @Composable LazyItemScope.() -> Unit = @Composable { GroupTitle("逐应用设置") }

    /**
     * With no progress value, the bar runs indeterminately across the full width.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = @Composable { LinearProgressIndicator(Modifier.fillMaxWidth()) }

    val emptyHintItem: @Composable LazyItemScope.() -> Unit = @Composable { Hint("暂无可显示的应用") }

    /**
     * The RowScope receiver matches a Material3 button's content slot.
     */
    val cancelButtonLabel: @Composable RowScope.() -> Unit = @Composable { Text("取消") }
}
