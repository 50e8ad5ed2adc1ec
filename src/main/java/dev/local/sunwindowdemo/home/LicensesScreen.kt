/*
 * Renders an acknowledgements screen: an intro paragraph in its own settings group, then two
 * titled groups built from the static reference and library notice lists. Each group goes through
 * NoticeGroup, which turns every Notice into a SettingRow whose subtitle joins owner and license,
 * and whose click opens the notice's URL when it has one.
 */
package dev.local.sunwindowdemo.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup

/**
 * Projects the module draws on; the entry with a null URL is shown as a row that cannot be
 * clicked.
 */
private val references = listOf(
    Notice(
        "SunOS android_sun-sdk",
        "The Nameless-AOSP Project",
        "Apache-2.0",
        "小窗缩放常数、9:16 画布、手势阈值、操作条尺寸、转场时长与曲线，以及迷你窗菜单图标资源",
        "https://github.com/SunOS-Project/android_sun-sdk",
    ),
    Notice(
        "SunOS android_frameworks_base",
        "The Nameless-AOSP Project",
        "Apache-2.0",
        "长侧滑默认阈值、迷你窗生命周期判断、弹出窗口系统栏排除等行为参考",
        "https://github.com/SunOS-Project/android_frameworks_base_old",
    ),
    Notice(
        "Opticon",
        "ExampleDev",
        "MIT",
        "图标自适应视口缩放与非方形图标等比绘制思路参考，未复制源码与素材",
        "https://github.com/ExampleDev/Opticon",
    ),
    Notice(
        "完美图标计划",
        "社区图标项目",
        "素材权属归原作者",
        "仅兼容其 icons/<包名>/0.png、1.png 目录格式；模块不内置、不下载任何素材",
        null,
    ),
)

/**
 * Libraries for the second group; each has a URL, so every row here is clickable.
 */
private val libraries = listOf(
    Notice("libxposed API", "libxposed", "Apache-2.0", "LSPosed 模块接口，仅编译期依赖", "https://github.com/libxposed/api"),
    Notice("Jetpack Compose", "The Android Open Source Project", "Apache-2.0", "界面框架（UI、Foundation、Material 3）", "https://developer.android.com/jetpack/compose"),
    Notice("AndroidX Activity / Lifecycle", "The Android Open Source Project", "Apache-2.0", "Activity 与生命周期集成", "https://developer.android.com/jetpack/androidx"),
    Notice("Material Icons / Symbols", "Google", "Apache-2.0", "界面图标与模块应用图标", "https://fonts.google.com/icons"),
)

@Composable
private fun NoticeGroup(title: String, notices: List<Notice>) {
    // Read during composition so the click lambdas below capture the handler from this
    // composable's scope.
    val uriHandler = LocalUriHandler.current
    GroupTitle(title)
    SettingsGroup {
        // Rows keep list order, and an empty list still emits the group title above.
        notices.forEach { notice ->
            SettingRow(
                title = notice.name,
                subtitle = "${notice.owner} · ${notice.license}",
                // Entries without a URL are shown as non-clickable rows; open failures are ignored.
                onClick = notice.url?.let { url ->
                    { runCatching { uriHandler.openUri(url) } }
                },
            )
        }
    }
}

@Composable
fun LicensesScreen() {
    SettingsGroup {
        Text(
            "Sun Window 是基于这些开源项目整理而来的 Xposed 子集：",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(16.dp),
        )
    }
    // References come before libraries, so swapping these calls swaps the on-screen order.
    NoticeGroup("参考项目", references)
    NoticeGroup("依赖库", libraries)
}
