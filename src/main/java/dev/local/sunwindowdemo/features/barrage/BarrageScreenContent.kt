/*
 * Supplies the barrage screen's building blocks in two forms. BarrageScreenContent holds fixed
 * lambdas typed as LazyItemScope extensions, so they drop straight into lazy list item calls. The
 * functions below are plain composables that take their text from the caller.
 */
package dev.local.sunwindowdemo.features.barrage

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.Hint

internal object BarrageScreenContent {
    val appSettingsTitle: @Composable LazyItemScope.() -> Unit = {
        GroupTitle(text = "\u9010\u5e94\u7528\u8bbe\u7f6e")
    }

    val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    val emptyAppsHint: @Composable LazyItemScope.() -> Unit = {
        Hint(text = "\u6682\u65e0\u53ef\u663e\u793a\u7684\u5e94\u7528")
    }
}

/** The entries above with the text given by the caller, as BarrageScreen uses them. */
@Composable
internal fun SectionTitle(text: String) = GroupTitle(text = text)

/**
 * Draws the same full-width indeterminate bar as loadingIndicator, but it can be called outside a
 * lazy item scope.
 */
@Composable
internal fun LoadingBox() = LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

@Composable
internal fun EmptyBox(text: String) = Hint(text = text)
