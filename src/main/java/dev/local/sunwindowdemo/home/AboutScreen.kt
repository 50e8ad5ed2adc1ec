/*
 * Shows an About page: the app icon, the app name and a version label, then a settings group of
 * links and actions. Tapping the version label counts taps in composition state. Once the count
 * reaches seven, a saveable flag reveals a second group with a developer-tools row. Navigation is
 * handed back to the caller through the three callbacks.
 */
package dev.local.sunwindowdemo.home

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import dev.local.sunwindowdemo.R
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup

@Composable
fun AboutScreen(
    onLicenses: () -> Unit,
    onTools: () -> Unit,
    onLogs: () -> Unit = {},
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Plain remember, so the count restarts at zero whenever the screen leaves composition. The
    // visibility flag below uses rememberSaveable and survives recreation.
    val tapCount = remember { mutableIntStateOf(0) }
    val devToolsVisible = rememberSaveable { mutableStateOf(false) }
    // The launcher drawable is rasterized once into a 192x192 ARGB bitmap so Image can show it.
    // requireNotNull throws if the resource cannot be loaded.
    val icon = remember {
        val drawable = requireNotNull(context.getDrawable(R.mipmap.ic_launcher))
        val bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))
        bitmap.asImageBitmap()
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, bottom = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription marks the icon as decorative for accessibility services.
        Image(
            icon,
            contentDescription = null,
            modifier = Modifier.size(72.dp),
        )
        Text(
            "类原生补全计划",
            Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            "版本 0.9.19-signal-test1",
            Modifier
                // Seven taps on the version reveal the developer tools.
                .clickable(onClick = remember(devToolsVisible) {
                {
                    // The counter is never reset. Taps one to six only increment it, the seventh
                    // sets the flag, and later taps set it to true again.
                    tapCount.intValue++
                    if (tapCount.intValue >= 7) devToolsVisible.value = true
                }
            })
                .padding(12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    SettingsGroup {
        // Keying on uriHandler keeps each click lambda stable across recompositions until the
        // handler itself changes.
        SettingRow("开发者", "example-dev", remember(uriHandler) { {
                uriHandler.openUri("https://github.com/example-dev")
            } })
        SettingRow("项目主页", onClick = remember(uriHandler) { {
                uriHandler.openUri("https://github.com/example-dev/NativeComplements")
            } })
        SettingRow("反馈问题", onClick = remember(uriHandler) { {
                uriHandler.openUri("https://github.com/example-dev/NativeComplements/issues")
            } })
        // onLogs defaults to a no-op, so this row does nothing unless the caller supplies a
        // handler.
        SettingRow("诊断日志", "开始记录、复现问题后停止并导出；不会自动上传", onLogs)
        SettingRow("开源许可", onClick = onLicenses)
    }
    // This group appears only after the seventh tap and stays visible for the rest of the saved
    // state's life.
    if (devToolsVisible.value) {
        Spacer(
            Modifier
                .height(24.dp),
        )
        SettingsGroup {
            SettingRow("开发者工具", onClick = onTools)
        }
    }
}
