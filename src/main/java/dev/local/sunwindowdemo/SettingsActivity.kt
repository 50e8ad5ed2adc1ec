/*
 * Opens the shared UI on the page named by the page extra, falling back to Window, and passes on
 * the app-package extra.
 */
package dev.local.sunwindowdemo

import dev.local.sunwindowdemo.navigation.Page

class SettingsActivity : MainActivity() {
    override val initialPage: Page
        get() = Page.entries.firstOrNull { it.name == intent.getStringExtra(PAGE_EXTRA) } ?: Page.Window
    override val initialAppPackage: String? get() = intent.getStringExtra(APP_EXTRA)
}
