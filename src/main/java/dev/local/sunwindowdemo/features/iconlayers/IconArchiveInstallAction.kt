/*
 * Wraps the arguments for installArchive in an object that acts as a no-argument function, so it
 * can go wherever a () -> Unit callback is expected. Invoking it forwards each captured field
 * unchanged.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context
import android.os.Bundle

import androidx.compose.runtime.MutableState

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope

internal class IconArchiveInstallAction(
    private val archive: IconArchive,
    private val source: IconArchive.Source?,
    private val cancel: AtomicBoolean,
    private val scope: CoroutineScope,
    private val pending: MutableState<IconArchive?>,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val reporter: IconArchive.Progress,
    private val message: MutableState<String>,
    private val state: MutableState<Bundle>,
) : () -> Unit {
    /**
     * source must be non-null by the time invoke runs, or the !! throws NullPointerException
     * before installArchive starts.
     */
    override fun invoke() {
        installArchive(
            cancel, scope, pending, busy, context, reporter, message, state,
            archive, source!!,
        )
    }
}
