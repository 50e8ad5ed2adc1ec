/*
 * Reacts to the system's SIM subscription change callback by rerunning the shared refresh, passing
 * along every state holder it was built with.
 */
package dev.local.sunwindowdemo.features.callblocking

import android.content.Context
import android.os.Bundle
import android.telephony.SubscriptionManager
import androidx.compose.runtime.MutableState

internal class SimSubscriptionListener(
    private val context: Context,
    private val configState: MutableState<Bundle>,
    private val recordsState: MutableState<List<Bundle>>,
    private val simsState: MutableState<List<SimEntry>>,
    private val contactsPermissionState: MutableState<Boolean>,
    private val permissionState: MutableState<Boolean>,
) : SubscriptionManager.OnSubscriptionsChangedListener() {
    /**
     * SubscriptionManager calls this without arguments, so the state to update comes only from the
     * constructor.
     */
    override fun onSubscriptionsChanged() {
        refresh(context, configState, recordsState, simsState, contactsPermissionState, permissionState)
    }
}
