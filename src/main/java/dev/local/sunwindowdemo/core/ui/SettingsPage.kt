/*
 * SettingsPage lays out a settings screen as a Material 3 Scaffold with a top bar and a
 * width-limited content area. It picks either a large collapsing top bar or a single-line one,
 * based on the expandedTitle flag and the screen height. Only the large bar is tied to the
 * content's nested scrolling, so it can collapse. Top and side safe-drawing insets and the bottom
 * keyboard inset are applied by the Scaffold. The bottom navigation bar inset is left out and
 * passed to content as a Dp for the caller to apply.
 */
package dev.local.sunwindowdemo.core.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val rowScopeLambda: (@Composable RowScope.() -> Unit) = {}

private val backIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
    )
}

/**
 * A null onBack leaves the navigation slot empty. The actions lambda fills the bar's trailing row
 * in both bar variants.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsPage(
    title: String,
    onBack: (() -> Unit)? = null,
    expandedTitle: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (navigationBarsPadding: Dp) -> Unit,
) {
    // The large bar uses this behavior, which collapses it as content scrolls up until only the
    // pinned row remains. With the small bar it is created but never connected.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // For example, a phone in landscape with screenHeightDp 400 gets the small bar even when
    // expandedTitle is true, while a height of 480 or more gets the large bar.
    val usesLargeTopBar =
        expandedTitle && LocalConfiguration.current.screenHeightDp >= CompactTopAppBarHeightDp
    // This one surface color is shared by the Scaffold and both bar variants, so the bar's resting
    // background matches the page.
    val pageContainerColor = MaterialTheme.colorScheme.surface

    Scaffold(
        modifier =
            if (usesLargeTopBar) {
                // Nested scrolling is attached only here, so scrolling content drives the large
                // bar's collapse. The small bar gets no scroll events.
                Modifier.nestedScroll(scrollBehavior.nestedScrollConnection)
            } else {
                Modifier
            },
        topBar = {
            val navigationIcon: @Composable () -> Unit = {
                if (onBack != null) {
                    // The button exists only when onBack is non-null. Otherwise the lambda emits
                    // nothing.
                    IconButton(onClick = onBack) {
                        Text(text = "‹", style = MaterialTheme.typography.headlineSmall)
                    }
                }
            }

            if (usesLargeTopBar) {
                // The title may wrap here. Its test tag embeds the title text, so a page titled
                // General is found as page-title-General. Bar insets cover the top and sides but
                // not the bottom.
                LargeTopAppBar(
                    title = {
                        Text(
                            text = title,
                            modifier = Modifier.testTag("page-title-$title"),
                        )
                    },
                    navigationIcon = navigationIcon,
                    actions = actions,
                    windowInsets = WindowInsets.safeDrawing.only(
                        WindowInsetsSides.Top + WindowInsetsSides.Horizontal,
                    ),
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = pageContainerColor,
                    ),
                    scrollBehavior = scrollBehavior,
                )
            } else {
                // The compact variant limits the title to one line and has no scrollBehavior, so
                // it stays fixed.
                TopAppBar(
                    title = {
                        Text(
                            text = title,
                            modifier = Modifier.testTag("page-title-$title"),
                            maxLines = 1,
                        )
                    },
                    navigationIcon = navigationIcon,
                    actions = actions,
                    windowInsets = WindowInsets.safeDrawing.only(
                        WindowInsetsSides.Top + WindowInsetsSides.Horizontal,
                    ),
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = pageContainerColor,
                    ),
                )
            }
        },
        containerColor = pageContainerColor,
        contentWindowInsets = WindowInsets.safeDrawing.only(
            WindowInsetsSides.Top + WindowInsetsSides.Horizontal,
        ).union(
            WindowInsets.ime.only(WindowInsetsSides.Bottom),
        ),
    ) { innerPadding ->
        // Centers the content at a limited width and hands it the bottom navigation bar inset.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Content is capped at 680 dp and centered by the outer box. A 1000 dp wide window
            // leaves 160 dp on each side, and narrower windows use their full width.
            Box(
                modifier = Modifier
                    .widthIn(max = SettingsPageContentMaxWidth)
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The Scaffold's content insets take only the keyboard at the bottom, so the
                // navigation bar height is handed over for content to pad its own end.
                content(
                    WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
                )
            }
        }
    }
}

private val SettingsPageContentMaxWidth = 680.dp

/**
 * This is compared with the screen height in dp. Shorter screens always use the single-line top
 * bar.
 */
private const val CompactTopAppBarHeightDp = 480
