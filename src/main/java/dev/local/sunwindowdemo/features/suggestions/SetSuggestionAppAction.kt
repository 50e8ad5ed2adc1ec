/*
 * Click action that stores the chosen app's package name through SuggestionStore, then dismisses
 * the sheet.
 */
package dev.local.sunwindowdemo.features.suggestions

import android.content.Context

import androidx.compose.runtime.MutableState

import dev.local.sunwindowdemo.LaunchableApp

internal class SetSuggestionAppAction(
    private val context: Context,
    private val app: LaunchableApp,
    private val sheet: MutableState<SuggestionSheet?>,
) : () -> Unit {
    override fun invoke() {
        SuggestionStore.setApp(context, app.packageName)
        // A null state means no sheet is open, and clearing it happens only after the save.
        sheet.value = null
    }
}
