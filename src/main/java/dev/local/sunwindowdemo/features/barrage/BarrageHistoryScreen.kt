/*
 * Shows the stored notification history as a scrolling list and keeps it current. A remembered
 * state holds the records read from BarrageStore, and a preference-change listener that lives as
 * long as the composition reloads them whenever the store's preferences change. Each record Bundle
 * is matched to the given app list by package name to choose a label and icon, then drawn as a
 * SettingRow.
 */
package dev.local.sunwindowdemo.features.barrage

import android.content.SharedPreferences
import android.os.Bundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.LaunchableApp
import dev.local.sunwindowdemo.core.ui.SettingRow
import java.text.DateFormat
import java.util.Date

/**
 * Full-screen list of the persisted notification history ([BarrageStore.readHistory]) in a
 * centered, width-capped LazyColumn.
 *
 * Reloads the history whenever the store's preferences change. Actions: clear all.
 */
@Composable
fun BarrageHistoryScreen(apps: List<LaunchableApp>, bottomInset: Dp = 0.dp) {
    val context = LocalContext.current

    // The first read happens during the first composition, so the list is filled before any change
    // event arrives; remember keeps the state across recompositions.
    var history by remember { mutableStateOf<List<Bundle>>(BarrageStore.readHistory(context)) }
    // Keyed on context: if the context changes, the old listener is unregistered and a new one is
    // registered against that context's preferences.
    DisposableEffect(context) {
        val prefs = BarrageStore.prefs(context)
        // The changed key is ignored, so a change to any preference in the store triggers a full
        // reload.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            history = BarrageStore.readHistory(context)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.widthIn(max = 680.dp).fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 32.dp + bottomInset),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            if (history.isEmpty()) {
                // The hint appears only when the list is empty and the clear button only when it
                // is not, so the two never show together.
                item(content = BarrageHistoryScreenContent.emptyHistoryHint)
            }
            items(history) { rec ->
                val pkg = rec.getString("package").orEmpty()
                val app = apps.firstOrNull { it.packageName == pkg }
                // Label fallback order: the stored "app" string, then the matched app's label,
                // then the raw package; a blank "app" with no match for "com.x" gives "com.x".
                val appLabel = rec.getString("app").orEmpty().ifBlank { app?.label ?: pkg }
                val source = rec.getString("source").orEmpty()
                val text = rec.getString("text").orEmpty()
                // A time of 0 marks a missing timestamp, and the date is then left out of the
                // subtitle.
                val time = rec.getLong("time", 0L)

                val headline = source.ifBlank { appLabel }
                // For example, label "Mail", time 0 and text "Hi" build "Mail · Hi".
                val supporting = buildString {
                    append(appLabel)
                    if (time > 0L) append(" · ").append(DateFormat.getDateTimeInstance().format(Date(time)))
                    if (text.isNotBlank()) append(" · ").append(text)
                }
                SettingRow(
                    title = headline,
                    subtitle = supporting,
                    icon = { BarrageAppIcon(app) },
                )
            }
            if (history.isNotEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.Center) {
                        // Setting the state directly empties the list without relying on the
                        // listener's reload.
                        TextButton(onClick = {
                            BarrageStore.clearHistory(context)
                            history = emptyList()
                        }, content = BarrageHistoryScreenContent.clearHistoryButtonText)
                    }
                }
            }
        }
    }
}
