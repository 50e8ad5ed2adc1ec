/*
 * Renders the settings screen for quick suggestions and writes every change straight to
 * SuggestionStore rather than to local state. The local `settings` snapshot is refreshed by a
 * preference-change listener and again on each resume, so a write shows up only after the store's
 * preferences report the change. A nullable `sheet` value picks which modal bottom sheet is open:
 * button display, Bluetooth app choice, or code filling. The Bluetooth sheet lists the apps in
 * `controller.apps` once `controller.catalogLoaded` is true. The code-filling sheet asks for the
 * RECEIVE_SMS permission through an activity-result launcher.
 */
package dev.local.sunwindowdemo.features.suggestions

import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.local.sunwindowdemo.R
import dev.local.sunwindowdemo.WindowController
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.IconSliderRow
import dev.local.sunwindowdemo.core.ui.IconToggleRow
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.SplitSwitchRow

/**
 * Draws a 44 dp circle filled with the tone at 16% alpha, with a 22 dp icon in the full tone
 * centred inside it. The icon has no content description, so the row's title carries the meaning
 * for accessibility.
 */
@Composable
private fun SuggestionIcon(icon: Int, tone: Color) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .background(tone.copy(alpha = 0.16f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = tone,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SuggestionScreen(controller: WindowController) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // This is read once on first composition and kept across recompositions. After that it is
    // replaced only by the listener and the ON_RESUME handler below. The row callbacks never
    // assign it directly.
    var settings by remember { mutableStateOf(SuggestionStore.read(context)) }
    // Seeded from the current permission check. It is updated by the launcher result and again on
    // resume, which also catches a grant or revoke made in system settings while the screen was
    // paused.
    var hasSms by remember {
        mutableStateOf(
            context.checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // The callback stores the user's answer, so the code-filling sheet switches to its granted
    // state without waiting for a resume.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> hasSms = granted }

    // Reload settings when preferences change or the screen resumes.
    DisposableEffect(context, lifecycle) {
        // The listener lambda is referenced from onDispose, which keeps it reachable while the
        // effect is active. This matters because SharedPreferences holds registered listeners only
        // weakly.
        val preferences = SuggestionStore.preferences(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            settings = SuggestionStore.read(context)
        }
        // Re-reads both the settings and the SMS permission on every resume, since either can
        // change while another screen is in front.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                settings = SuggestionStore.read(context)
                hasSms = context.checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) ==
                    PackageManager.PERMISSION_GRANTED
            }
        }
        // Registration and removal are paired in onDispose, so a change of context or lifecycle
        // (the effect keys) tears down the old listener and observer before new ones are added.
        preferences.registerOnSharedPreferenceChangeListener(listener)
        lifecycle.addObserver(observer)
        onDispose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
            lifecycle.removeObserver(observer)
        }
    }

    // A null value means no sheet is shown. Each row that opens a sheet sets one of the
    // SuggestionSheet values, and dismissing the sheet or picking an app resets it to null.
    var sheet by remember { mutableStateOf<SuggestionSheet?>(null) }
    // An empty default means no app has been chosen yet. A blank value leads to no subtitle and no
    // check mark in the list.
    val selectedPackage = settings.getString("bluetooth_app", "")
    // Null when the stored package is not in `controller.apps`, for example while the catalog is
    // still loading or when the package is missing from the list.
    val selectedLabel = controller.apps.firstOrNull { it.packageName == selectedPackage }?.label
    // Three outcomes: a blank package gives no subtitle; a package with a matching label gives
    // "已选择" plus that label; an unmatched package such as "a.b" gives "已选择 a.b", showing the raw
    // package name.
    val bluetoothSummary = selectedPackage.takeIf { it.isNotBlank() }?.let {
        selectedLabel?.let { label -> "已选择 $label" } ?: "已选择 $it"
    }
    val dark = isSystemInDarkTheme()
    // Each tone takes an ARGB light value and a dark value. The choice follows the system dark
    // theme as read during this composition.
    fun tone(light: Long, darkValue: Long) = Color(if (dark) darkValue else light)
    val orange = tone(0xFFB26A00, 0xFFFFB74D)
    val amber = tone(0xFFC58A00, 0xFFFFD54F)
    val blue = tone(0xFF1A73E8, 0xFF8AB4F8)
    val teal = tone(0xFF00897B, 0xFF4DB6AC)
    val purple = tone(0xFF7B4DBD, 0xFFC4A7FF)
    val green = tone(0xFF2E7D32, 0xFF81C784)
    val cyan = tone(0xFF00639B, 0xFF8ECDF8)
    val primary = tone(0xFF6750A4, 0xFFD0BCFF)
    // Uses the same light and dark pair as `cyan`.
    val soft = tone(0xFF00639B, 0xFF8ECDF8)

    // Writes only to the store. The switch's checked state changes once the listener re-reads the
    // settings.
    fun set(key: String, value: Boolean) = SuggestionStore.setBoolean(context, key, value)

    // The top toggle stores the "enabled" key. The content rows below are still shown and stay
    // editable whatever its state.
    SettingsGroup {
        IconToggleRow(
            title = "启用快捷建议",
            checked = settings.getBoolean("enabled"),
            onCheckedChange = { set("enabled", it) },
            icon = { SuggestionIcon(R.drawable.ic_suggestion_tune, MaterialTheme.colorScheme.primary) },
        )
    }

    GroupTitle("建议内容")
    SettingsGroup {
        IconToggleRow(
            title = "手电筒",
            icon = { SuggestionIcon(R.drawable.ic_suggestion_torch, orange) },
            checked = settings.getBoolean("torch"),
            onCheckedChange = { set("torch", it) },
        )
        IconToggleRow(
            title = "本次常亮",
            icon = { SuggestionIcon(R.drawable.ic_suggestion_awake, amber) },
            checked = settings.getBoolean("awake"),
            onCheckedChange = { set("awake", it) },
        )
        // The switch stores the "bluetooth" flag. Tapping the rest of the row opens the app
        // picker, and the subtitle shows the current choice.
        SplitSwitchRow(
            title = "蓝牙音频设备",
            subtitle = bluetoothSummary,
            icon = { SuggestionIcon(R.drawable.ic_suggestion_bluetooth, blue) },
            checked = settings.getBoolean("bluetooth"),
            onCheckedChange = { set("bluetooth", it) },
            onClick = { sheet = SuggestionSheet.Bluetooth },
        )
        // The switch stores the "otp" flag. Tapping the row body opens the sheet with the SMS
        // permission, typing delay and notification options.
        SplitSwitchRow(
            title = "验证码填充",
            icon = { SuggestionIcon(R.drawable.ic_suggestion_otp, teal) },
            checked = settings.getBoolean("otp"),
            onCheckedChange = { set("otp", it) },
            onClick = { sheet = SuggestionSheet.Otp },
        )
        IconToggleRow(
            title = "链接与分享口令",
            icon = { SuggestionIcon(R.drawable.ic_suggestion_link, purple) },
            checked = settings.getBoolean("links"),
            onCheckedChange = { set("links", it) },
        )
        IconToggleRow(
            title = "地址与地点",
            icon = { SuggestionIcon(R.drawable.ic_suggestion_location, green) },
            checked = settings.getBoolean("maps"),
            onCheckedChange = { set("maps", it) },
        )
        IconToggleRow(
            title = "屏幕旋转",
            icon = { SuggestionIcon(R.drawable.ic_suggestion_rotate, cyan) },
            checked = settings.getBoolean("rotate"),
            onCheckedChange = { set("rotate", it) },
        )
    }

    GroupTitle("按钮与打开方式")
    SettingsGroup {
        // Has no switch of its own. It only opens the sheet holding the duration, size and corner
        // settings.
        SettingRow(
            title = "按钮显示",
            icon = { SuggestionIcon(R.drawable.ic_suggestion_tune, primary) },
            onClick = { sheet = SuggestionSheet.Button },
            trailing = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
        )
        IconToggleRow(
            title = "以小窗打开",
            icon = { SuggestionIcon(R.drawable.ic_qs_current_window, soft) },
            checked = settings.getBoolean("window"),
            onCheckedChange = { set("window", it) },
        )
    }

    // `active` captures the non-null sheet value for this composition, so the `when` below handles
    // exactly one sheet. Dismissing the sheet clears `sheet` and removes it.
    sheet?.let { active ->
        ModalBottomSheet(onDismissRequest = { sheet = null }) {
            // The system-bar and keyboard insets are applied before the fixed padding, so the 20
            // dp sides and 24 dp bottom are added on top of them.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                when (active) {
                    SuggestionSheet.Button -> {
                        Text(
                            text = "按钮显示",
                            modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        SettingsGroup {
                            // If no value is stored, 60 is shown. The slider covers 5 to 300
                            // seconds, and each change goes through setDuration rather than the
                            // generic boolean setter.
                            IconSliderRow(
                                title = "显示时长",
                                icon = { SuggestionIcon(R.drawable.ic_suggestion_tune, primary) },
                                value = settings.getInt("duration", 60),
                                valueRange = 5..300,
                                valueSuffix = " 秒",
                                onValueChange = { SuggestionStore.setDuration(context, it) },
                            )
                            // Shows 48 when unset, within a 32 to 80 dp range, and is saved
                            // through setSize.
                            IconSliderRow(
                                title = "按钮大小",
                                icon = { SuggestionIcon(R.drawable.ic_qs_current_window, soft) },
                                value = settings.getInt("size", 48),
                                valueRange = 32..80,
                                valueSuffix = " dp",
                                onValueChange = { SuggestionStore.setSize(context, it) },
                            )
                            // Stores the "right" flag, which is labelled as placing the button in
                            // the bottom-right corner.
                            IconToggleRow(
                                title = "显示在右下角",
                                icon = { SuggestionIcon(R.drawable.ic_suggestion_tune, primary) },
                                checked = settings.getBoolean("right"),
                                onCheckedChange = { set("right", it) },
                            )
                        }
                    }

                    SuggestionSheet.Bluetooth -> {
                        Text(
                            text = "蓝牙连接后打开",
                            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        // The branches are checked in order. A progress bar shows until the
                        // catalog is loaded. Only a loaded but empty catalog shows the empty
                        // message; otherwise the app list is shown.
                        when {
                            !controller.catalogLoaded -> {
                                LinearProgressIndicator(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 16.dp),
                                )
                            }

                            controller.apps.isEmpty() -> {
                                Text(
                                    text = "暂无可显示的应用",
                                    modifier = Modifier.padding(vertical = 16.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }

                            else -> {
                                // The 420 dp height cap gives the lazy list a bounded height
                                // inside the sheet. Package names are used as item keys, so they
                                // must be unique within `controller.apps`, or the lazy list
                                // rejects the duplicates.
                                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                                    items(controller.apps, key = { it.packageName }) { app ->
                                        val label = app.label
                                        // Compares against the stored package, so the check mark
                                        // appears only once the store has a matching value, even
                                        // if the label lookup failed.
                                        val selected = app.packageName == selectedPackage
                                        ListItem(
                                            headlineContent = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                            supportingContent = {
                                                Text(
                                                    text = app.packageName,
                                                    maxLines = 1,
                                                    overflow = TextOverflow.Ellipsis,
                                                )
                                            },
                                            trailingContent = {
                                                if (selected) Icon(Icons.Filled.Check, contentDescription = "已选择")
                                            },
                                            colors = ListItemDefaults.colors(
                                                containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                                            ),
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .clip(RoundedCornerShape(16.dp))
                                                .clickable {
                                                    // Saves the package and then closes the sheet. The
                                                    // Bluetooth row's subtitle updates once the change
                                                    // listener re-reads the settings.
                                                    SuggestionStore.setApp(context, app.packageName)
                                                    sheet = null
                                                },
                                        )
                                    }
                                }
                            }
                        }
                    }

                    SuggestionSheet.Otp -> {
                        Text(
                            text = "验证码填充",
                            modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        SettingsGroup {
                            // Once permission is granted, no click handler is passed, a check mark
                            // is shown, and the subtitle "已允许" appears. While it is denied,
                            // tapping the row launches the RECEIVE_SMS request, and the result
                            // sets `hasSms`.
                            SettingRow(
                                title = "短信读取",
                                subtitle = if (hasSms) "已允许" else null,
                                icon = { SuggestionIcon(R.drawable.ic_suggestion_otp, teal) },
                                onClick = if (hasSms) null else ({ permission.launch(android.Manifest.permission.RECEIVE_SMS) }),
                                trailing = {
                                    if (hasSms) {
                                        Icon(
                                            Icons.Filled.Check,
                                            contentDescription = null,
                                            tint = MaterialTheme.colorScheme.primary,
                                        )
                                    }
                                },
                            )
                            // Unlike the other sliders, no default is passed here, so whatever
                            // `getInt` returns for a missing "delay" key is shown. The range is 50
                            // to 500 ms per typed digit, and changes are saved through setDelay.
                            IconSliderRow(
                                title = "逐位输入间隔",
                                icon = { SuggestionIcon(R.drawable.ic_suggestion_tune, primary) },
                                value = settings.getInt("delay"),
                                valueRange = 50..500,
                                valueSuffix = " ms",
                                onValueChange = { SuggestionStore.setDelay(context, it) },
                            )
                            // Stores the "hide_sms" flag through the same boolean setter as the
                            // main toggles.
                            IconToggleRow(
                                title = "隐藏对应验证码通知",
                                icon = { SuggestionIcon(R.drawable.ic_suggestion_otp, teal) },
                                checked = settings.getBoolean("hide_sms"),
                                onCheckedChange = { set("hide_sms", it) },
                            )
                        }
                    }
                }
            }
        }
    }
}
