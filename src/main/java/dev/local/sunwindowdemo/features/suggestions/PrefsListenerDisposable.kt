/*
 * Undoes two registrations when its effect leaves composition: the preferences change listener and
 * the lifecycle observer.
 */
package dev.local.sunwindowdemo.features.suggestions

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class PrefsListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes both registrations, so neither prefs nor the lifecycle keeps calling back into a
     * disposed composition.
     */
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        lifecycle.removeObserver(observer)
    }
}
