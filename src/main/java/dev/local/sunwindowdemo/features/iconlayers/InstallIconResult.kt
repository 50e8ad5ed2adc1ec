/*
 * Runs the library install for one source and then closes the archive on every exit path: normal
 * return, exception or cancellation.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun installIconResult(
    context: Context,
    archive: IconArchive,
    source: IconArchive.Source,
    cancel: AtomicBoolean,
    reporter: IconArchive.Progress,
): IconLibrary.Result =
    try {
        IconLibrary.install(context, archive, source, cancel, reporter)
    } finally {
        archive.close()
    }
