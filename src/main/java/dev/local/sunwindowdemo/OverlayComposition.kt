/*
 * Hosts a ComposeView outside any activity by acting as the view's own lifecycle and saved-state
 * owner and by driving recomposition with a private Recomposer. view() attaches saved state,
 * builds a themed context from another package, wires both owners into the view tree, starts the
 * recomposer on a main-thread scope and ends at RESUMED. close() disposes the composition, then
 * cancels the recomposer and scope, and is harmless if view() never ran.
 */
package dev.local.sunwindowdemo

import android.content.Context
import android.content.pm.PackageManager
import android.view.ContextThemeWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class OverlayComposition(
    private val context: Context,
    private val failed: (Throwable) -> Unit,
) : LifecycleOwner, SavedStateRegistryOwner, AutoCloseable {
    private val registry = LifecycleRegistry(this)
    private val saved = SavedStateRegistryController.create(this)
    private var compose: ComposeView? = null
    private var scope: CoroutineScope? = null
    private var recomposer: Recomposer? = null

    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry

    @Throws(PackageManager.NameNotFoundException::class)
    fun view(content: @Composable () -> Unit): ComposeView {
        // Attach requires the lifecycle to still be INITIALIZED, and restore must come before
        // STARTED, so both run before any state change. Restoring from null starts with no saved
        // state.
        saved.performAttach()
        saved.performRestore(null)
        registry.currentState = Lifecycle.State.CREATED
        // Throws NameNotFoundException when that package is absent. Applying the host's
        // configuration keeps the package's resources matched to the current configuration.
        val baseContext = context.createPackageContext("dev.nativecomplements.module", 0).createConfigurationContext(context.resources.configuration)
        val composeContext = object : ContextThemeWrapper(baseContext, R.style.Theme_NativeComplements) {
            // Resources and theme come from the other package, while application-level lookups
            // still reach the host application.
            override fun getApplicationContext(): Context = context.applicationContext
        }
        val view = ComposeView(composeContext).also { compose = it }
        view.setViewTreeLifecycleOwner(this)
        view.setViewTreeSavedStateRegistryOwner(this)
        val stopCallbacks = CoroutineExceptionHandler { _, error -> failed(error) }
        // SupervisorJob keeps one failed child from cancelling the scope, and the handler forwards
        // uncaught coroutine errors to failed.
        val currentScope = CoroutineScope(SupervisorJob() + AndroidUiDispatcher.Main + stopCallbacks).also { scope = it }
        val realTime = Recomposer(currentScope.coroutineContext).also { recomposer = it }
        view.setParentCompositionContext(realTime)
        view.setContent(content)
        currentScope.launch { realTime.runRecomposeAndApplyChanges() }
        registry.currentState = Lifecycle.State.RESUMED
        return view
    }

    override fun close() {
        compose?.disposeComposition()
        compose = null
        // LifecycleRegistry rejects a direct move from INITIALIZED to DESTROYED, so a lifecycle
        // that never left INITIALIZED is left unchanged.
        if (registry.currentState != Lifecycle.State.INITIALIZED) registry.currentState = Lifecycle.State.DESTROYED
        recomposer?.cancel()
        scope?.cancel()
    }
}
