/*
 * Holds composable lambdas stored as top-level values, each with a LazyItemScope receiver so it
 * can serve as the content of a lazy-list item: three section headings drawn through GroupTitle
 * and one progress bar.
 */
package dev.local.sunwindowdemo.features.iconlayers

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.core.ui.GroupTitle

internal val colorIconTitle: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("彩色图标")
}

internal val mojaveIconTitle: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("莫奈图标")
}

internal val statusBarIconTitle: @Composable LazyItemScope.() -> Unit = {
    GroupTitle("状态栏通知小图标")
}

/**
 * With no progress argument, the LinearProgressIndicator animates indeterminately; fillMaxWidth
 * comes before padding, so the bar spans the row while 12 dp of vertical padding adds space above
 * and below it.
 */
internal val linearProgress: @Composable LazyItemScope.() -> Unit = {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)
            )
        }
