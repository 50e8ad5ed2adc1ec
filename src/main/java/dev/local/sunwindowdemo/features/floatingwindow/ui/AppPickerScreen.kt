package dev.local.sunwindowdemo.features.floatingwindow.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.LaunchableApp
import dev.local.sunwindowdemo.WindowController

/**
 * The 禁用应用 page: a checked app is one in which the window trigger is disabled.
 */
@Composable
fun AppPickerScreen(controller: WindowController, bottom: Dp) {
    val apps = controller.apps
    val excluded = controller.preferences.blocked
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 32.dp + bottom),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The empty hint only shows after loading, so an empty list while loading shows the
        // progress bar instead.
        if (!controller.catalogLoaded) item(content = ComposableSingletonsAppPickerScreenKt.progressItemLambda)
        else if (apps.isEmpty()) item(content = ComposableSingletonsAppPickerScreenKt.emptyHintLambda)
        items(
            apps.size,
            AppPickerItemKey({ it.packageName }, apps),
            AppPickerItemType(AppPickerNoContentType, apps),
        ) { index -> AppPickerItemContent(apps, excluded, controller)(this, index) }
    }
}

/**
 * Row click: adds the app to the blocked set, or removes it when it is already there.
 */
class AppToggleClick(
    private val controller: WindowController,
    private val isExcluded: Boolean,
    private val excluded: Set<String>,
    private val app: LaunchableApp,
) : () -> Unit {
    override fun invoke() {
        controller.blocked(if (isExcluded) excluded - app.packageName else excluded + app.packageName)
    }
}

/**
 * Checkbox change: same effect as the row click.
 */
class AppCheckedChange(
    private val controller: WindowController,
    private val isExcluded: Boolean,
    private val excluded: Set<String>,
    private val app: LaunchableApp,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        controller.blocked(if (isExcluded) excluded - app.packageName else excluded + app.packageName)
    }
}

/**
 * Names the checkbox after its app for accessibility services.
 */
class AppCheckboxSemantics(private val app: LaunchableApp) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = app.label
    }
}
