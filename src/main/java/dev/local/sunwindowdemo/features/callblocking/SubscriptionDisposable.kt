/*
 * Cleanup result for a DisposableEffect. Its dispose detaches the preference listener, the SIM
 * subscription listener and the lifecycle observer it was handed.
 */
package dev.local.sunwindowdemo.features.callblocking

import android.content.SharedPreferences
import android.telephony.SubscriptionManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class SubscriptionDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val listening: Boolean,
    private val scope: DisposableEffectScope,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val subscriptions: SubscriptionManager,
    private val simListener: SimSubscriptionListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        // The listening flag limits this to the case where the SIM listener was registered.
        // runCatching swallows any exception, so the lifecycle observer below is still removed.
        if (listening) runCatching { subscriptions.removeOnSubscriptionsChangedListener(simListener) }
        lifecycle.removeObserver(observer)
    }
}
