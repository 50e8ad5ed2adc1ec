/*
 * Passes the chosen Uri, the tree flag, cancel and reporter straight to IconLibrary.prepare and
 * returns the archive it builds.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context
import android.net.Uri

import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun prepareIconArchive(
    context: Context,
    uri: Uri,
    tree: Boolean,
    cancel: AtomicBoolean,
    reporter: IconArchive.Progress,
): IconArchive =
    IconLibrary.prepare(context, uri, tree, cancel, reporter)
