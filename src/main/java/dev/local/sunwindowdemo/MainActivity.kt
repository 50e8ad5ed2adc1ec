/*
 * Hosts ModuleApp's Compose UI around a WindowController that follows the activity's lifecycle.
 * Navigation callbacks start SettingsActivity with a page name and, for the icon page, a package.
 * SettingsActivity reads these back through the open initialPage and initialAppPackage hooks.
 */
package dev.local.sunwindowdemo

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dev.local.sunwindowdemo.core.ui.ComplementsTheme
import dev.local.sunwindowdemo.features.diagnostics.Diagnostics
import dev.local.sunwindowdemo.navigation.ModuleApp
import dev.local.sunwindowdemo.navigation.Page

open class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, because the composed content and the later lifecycle
     * callbacks both use it.
     */
    private lateinit var controller: WindowController

    protected open val initialPage: Page
        get() = Page.Home

    companion object {
        /** 跳到设置页的 intent extra，值为某个 [Page] 的 name。 */
        const val PAGE_EXTRA = "settingsPage"

        /** 携带目标 App 包名的 intent extra。 */
        const val APP_EXTRA = "iconAppPackage"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Diagnostics.initialize(this, "app")
        controller = WindowController(this)
        setContent {
            ComplementsTheme {
                ModuleApp(controller, initialPage, ::openPage, ::finish, initialAppPackage, ::openIconApp)
            }
        }
        // Restore runs only after the content is set. onNewIntent repeats this check for intents
        // that reach a running instance.
        if (intent.action == "recover") controller.restore()
    }

    override fun onResume() {
        super.onResume()
        // The guard skips the call when onCreate never reached the controller assignment.
        if (this::controller.isInitialized) controller.resume()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent reads, such as the subclass's extra
        // lookups, see the new extras.
        setIntent(intent)
        if (intent.action == "recover") controller.restore()
    }

    override fun onDestroy() {
        if (this::controller.isInitialized) controller.close()
        super.onDestroy()
    }

    /** 用独立的 SettingsActivity 打开指定页。 */
    private fun openPage(page: Page) {
        startActivity(Intent(this, SettingsActivity::class.java).putExtra(PAGE_EXTRA, page.name))
    }

    /** 跳转到图标入场详情页（跳到 [Page.IconApp] 并携带目标包名）。 */
    private fun openIconApp(pkg: String) {
        startActivity(
            Intent(this, SettingsActivity::class.java)
                .putExtra(PAGE_EXTRA, Page.IconApp.name)
                .putExtra(APP_EXTRA, pkg),
        )
    }

    protected open val initialAppPackage: String? get() = null
}
