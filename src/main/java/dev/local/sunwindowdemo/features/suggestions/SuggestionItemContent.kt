/*
 * Renders one row for each index of a lazy list of launchable apps. Each row has a radio button,
 * marked when the app's package name equals the selected one, and the app's label. Tapping
 * anywhere on the row runs SetSuggestionAppAction, which saves that app and clears the sheet
 * state.
 */
package dev.local.sunwindowdemo.features.suggestions

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.local.sunwindowdemo.LaunchableApp

internal class SuggestionItemContent(
    private val items: List<LaunchableApp>,
    private val context: Context,
    private val sheetDelegate: MutableState<SuggestionSheet?>,
    private val selected: String?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        // If selected is null, no row is marked as current.
        val isCurrent = selected == app.packageName

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(context, app) { SetSuggestionAppAction(context, app, sheetDelegate) })
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // onClick is null, so the radio button takes no clicks of its own; taps go to the
            // row's clickable, which keeps one click target per row.
            RadioButton(
                selected = isCurrent,
                onClick = null,
            )
            Text(
                text = app.label,
                modifier = Modifier.padding(start = 12.dp),
            )
        }
    }
}
