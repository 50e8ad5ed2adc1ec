package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context
import dev.local.sunwindowdemo.LaunchableApp

/** 应用包是否仍属于指定图标代际。 */
internal fun isPackageInGeneration(context: Context, generation: String, app: LaunchableApp): Boolean =
    IconLibrary.packages(context, generation).contains(app.packageName)
