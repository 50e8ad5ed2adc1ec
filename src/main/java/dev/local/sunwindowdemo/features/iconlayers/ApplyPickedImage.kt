/*
 * Imports a picked image on the IO dispatcher, stores the returned reference in the policy slot
 * chosen by field, then saves the policy. loading stays true for the whole import and save, and
 * error is cleared on success or filled from the exception.
 */
package dev.local.sunwindowdemo.features.iconlayers

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dev.local.sunwindowdemo.LaunchableApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 导入用户选择的图片，并写回当前候选层字段。 */
internal suspend fun applyPickedImage(
    policy: IconPolicy,
    loading: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    field: MutableIntState,
    error: MutableState<String>,
    app: LaunchableApp,
    revision: MutableIntState,
) {
    loading.value = true
    try {
        val reference = withContext(Dispatchers.IO) { IconOverrides.importImage(context, uri) }
        // Values 0 to 3 select background, foreground, mono and notification, each setting its own
        // flag to 1. Any other value stores nothing, yet error is still cleared and the policy
        // saved.
        when (field.intValue) {
            0 -> {
                policy.background = reference
                policy.color = 1
            }

            1 -> {
                policy.foreground = reference
                policy.color = 1
            }

            2 -> {
                policy.monoImage = reference
                policy.monochrome = 1
            }

            3 -> {
                policy.notificationImage = reference
                policy.notification = 1
            }
        }
        error.value = ""
        saveIconPolicy(
            context = context,
            app = app,
            policy = policy,
            revision = revision,
        )
    } catch (exception: Exception) {
        // Exceptions from the save also land here; a null message falls back to the fixed text.
        error.value = exception.message ?: "导入图片失败"
    } finally {
        // Runs whether import or save threw, so the loading flag cannot stay stuck on.
        loading.value = false
    }
}

/** 保存策略后递增 revision，使依赖它的加载在写入之后重新开始。 */
internal fun saveIconPolicy(context: Context, app: LaunchableApp, policy: IconPolicy, revision: MutableIntState) {
    IconPolicy.save(context, app.packageName, policy)
    // The increment comes after the write, so loads keyed on revision read the saved policy.
    revision.intValue++
}
