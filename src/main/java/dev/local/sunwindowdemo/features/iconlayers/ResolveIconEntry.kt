/*
 * Resolves the entry at size 192 and passes generation only when matched is true, otherwise an
 * empty string. Any exception from resolve becomes null.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.local.sunwindowdemo.LaunchableApp

/** 解析当前应用的覆盖项，解析失败时返回 null。 */
internal fun resolveIconEntry(
    context: Context,
    app: LaunchableApp,
    policy: IconPolicy,
    generation: String,
    matched: MutableState<Boolean>,
): IconAssets.Entry? = runCatching {
    IconAssets.resolve(
        context,
        app.packageName,
        policy,
        if (matched.value) generation else "",
        192,
        true,
    )
}.getOrNull()
