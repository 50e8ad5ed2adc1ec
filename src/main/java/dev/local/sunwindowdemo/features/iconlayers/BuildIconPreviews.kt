/*
 * Builds three preview bitmaps in a fixed order: app icon, monochrome, notification, each rendered
 * at 192 through drawIcon. The app icon is rebuilt from the entry's layers only when the entry
 * reports a color change that is not native. Otherwise the installed icon comes from the package
 * manager.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import dev.local.sunwindowdemo.LaunchableApp

/** 为应用图标、单色图标和通知图标生成 Compose 预览位图。 */
internal fun buildIconPreviews(
    context: Context,
    app: LaunchableApp,
    entryState: State<IconAssets.Entry?>,
    primary: Int,
): List<ImageBitmap?> {
    val entry = entryState.value
    val appIcon = app.packageName.let { packageName ->
        if (entry != null && entry.colorChanged() && !entry.nativeColor()) {
            ImportedIcon(
                context.resources,
                entry.background(),
                entry.foreground(),
                entry.mono(),
            )
        } else {
            context.packageManager.getApplicationIcon(packageName)
        }
    }.drawIcon()
    // SRC_IN keeps the mono layer's alpha shape and fills it with primary. A null entry or mono
    // layer leaves this slot null.
    val monochrome = entry?.mono()
        ?.let { BitmapDrawable(context.resources, it) }
        ?.also { it.setColorFilter(primary, PorterDuff.Mode.SRC_IN) }
        .drawIcon()
    // Same tinting as the mono preview, but always solid white.
    val notification = entry?.notification()
        ?.let { BitmapDrawable(context.resources, it) }
        ?.also { it.setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_IN) }
        .drawIcon()
    return listOf(appIcon, monochrome, notification)
}

/**
 * A null drawable maps to null, so each list position stays fixed.
 */
private fun Drawable?.drawIcon(): ImageBitmap? =
    this?.let { IconImages.render(it, 192).asImageBitmap() }
