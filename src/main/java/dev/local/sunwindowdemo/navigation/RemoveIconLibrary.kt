/*
 * Removes the icon library on the IO dispatcher and waits for that to finish. It then shows a
 * short toast back on the caller's dispatcher.
 */
package dev.local.sunwindowdemo.navigation

import android.content.Context
import android.widget.Toast
import dev.local.sunwindowdemo.features.iconlayers.IconLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeIconLibrary(context: Context) {
    withContext(Dispatchers.IO) { IconLibrary.remove(context) }
    Toast.makeText(context, "图标库已移除", Toast.LENGTH_SHORT).show()
}
