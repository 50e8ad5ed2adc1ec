/*
 * Shows and edits call-blocking settings and the blocked-call log, both read from
 * CallBlockingStore and written back only through its setters. The screen keeps a snapshot of
 * config, records, active SIMs and two permission flags in remembered state. The local refresh
 * re-reads that snapshot and is run after permission requests, on every resume and when
 * subscriptions change. A preference listener reloads config on any change and reloads records
 * only for the "records" key or a null key. Rule edits go through RuleDialog, which normalizes the
 * input and shows any error string returned by its onSave callback.
 */
package dev.local.sunwindowdemo.features.callblocking

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telephony.SubscriptionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.local.sunwindowdemo.core.ui.GroupTitle
import dev.local.sunwindowdemo.core.ui.Hint
import dev.local.sunwindowdemo.core.ui.SettingRow
import dev.local.sunwindowdemo.core.ui.SettingsGroup
import dev.local.sunwindowdemo.core.ui.ToggleRow
import java.text.DateFormat
import java.util.Date

/**
 * With showRecords true only the record list is drawn, otherwise the settings. bottomInset is
 * added to the bottom padding, and onRecords is called by the record-count row.
 */
@Composable
fun CallBlockingScreen(
    showRecords: Boolean = false,
    bottomInset: Dp = 0.dp,
    onRecords: () -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // These initial reads run once per composition entry; later values come from refresh or the
    // preference listener, not from remember.
    var config by remember { mutableStateOf(CallBlockingStore.readConfig(context)) }
    var records by remember { mutableStateOf(CallBlockingStore.readRecords(context).toList()) }
    var simEntries by remember { mutableStateOf(activeSims(context)) }
    var phoneStateGranted by remember {
        mutableStateOf(
            context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        )
    }
    var contactsGranted by remember {
        mutableStateOf(
            context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        )
    }
    // A non-null value shows RuleDialog; an index of null means a new rule, otherwise the position
    // of the rule being edited.
    var ruleEdit by remember { mutableStateOf<RuleEdit?>(null) }
    var clearDialog by remember { mutableStateOf(false) }
    // Set only from the permission result, so the app-settings row appears only after a request
    // has been refused in this session.
    var phoneDenied by remember { mutableStateOf(false) }

    // Re-reads every piece of state from storage and the system, so calling it twice in a row is
    // harmless.
    fun refresh() {
        config = CallBlockingStore.readConfig(context)
        records = CallBlockingStore.readRecords(context).toList()
        simEntries = activeSims(context)
        contactsGranted = context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        phoneStateGranted = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
    }

    // The refresh updates phoneStateGranted, which is a key of the DisposableEffect below, so a
    // grant restarts it and registers the subscription listener.
    val phoneLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        phoneDenied = !granted
        refresh()
    }
    // The grant result is ignored because refresh re-checks READ_CONTACTS itself.
    val contactsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        refresh()
        // Notify config observers so the changed contacts permission is picked up.
        context.contentResolver.notifyChange(CallBlockingStore.CONFIG_URI, null)
    }

    // Keyed on phoneStateGranted because the subscription listener is registered only while that
    // permission is held.
    DisposableEffect(lifecycle, context, phoneStateGranted) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            config = CallBlockingStore.readConfig(context)
            // Any other key changes only config, so the record list is not re-read for every
            // settings toggle.
            if (key == null || key == "records") records = CallBlockingStore.readRecords(context).toList()
        }
        val prefs = CallBlockingStore.preferences(context)
        prefs.registerOnSharedPreferenceChangeListener(listener)
        val subsListener = object : SubscriptionManager.OnSubscriptionsChangedListener() {
            override fun onSubscriptionsChanged() {
                refresh()
            }
        }
        val sm = context.getSystemService(SubscriptionManager::class.java)
        // With no permission the call is never made; a missing service (the !! throws) or a
        // failing registration is caught, and subsRegistered then stays false.
        val subsRegistered = phoneStateGranted && runCatching {
            sm!!.addOnSubscriptionsChangedListener(context.mainExecutor, subsListener)
        }.isSuccess
        // Resume also covers permissions changed in the system settings screen opened from this
        // page, which report no launcher result.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh()
        }
        lifecycle.addObserver(observer)
        // All three registrations are undone here; the subscription listener is removed only if it
        // was added, so a failed add never leads to a remove.
        onDispose {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
            if (subsRegistered) sm!!.removeOnSubscriptionsChangedListener(subsListener)
            lifecycle.removeObserver(observer)
        }
    }

    // The bottom padding grows with the inset, for example 24.dp plus a 56.dp inset gives 80.dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 24.dp + bottomInset),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (showRecords) {
            if (records.isEmpty()) {
                Hint("暂无拦截记录")
            } else {
                TextButton(onClick = { clearDialog = true }) { Text("清空") }
                SettingsGroup {
                    // Each record is a Bundle; a blank sim_label falls back to the slot number
                    // plus one, so slot_index 0 reads "SIM 1".
                    records.forEach { bundle ->
                        val simLabel = bundle.getString("sim_label").orEmpty().ifBlank {
                            "SIM ${bundle.getInt("slot_index") + 1}"
                        }
                        // Known reason codes get readable text, "pattern" appends matched_pattern,
                        // an unknown code is shown as stored and a missing one as empty.
                        val reason = when (val value = bundle.getString("reason")) {
                            "stranger" -> "陌生号码（不在系统通讯录）"
                            "all_calls" -> "拦截全部来电"
                            "pattern" -> "匹配规则 ${bundle.getString("matched_pattern").orEmpty()}"
                            else -> value.orEmpty()
                        }
                        // The time is a millisecond value formatted with a short date and a medium
                        // time in the default locale.
                        SettingRow(
                            bundle.getString("number").orEmpty().ifBlank { "未知号码" },
                            "$simLabel · $reason\n${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(bundle.getLong("time")))}",
                        )
                    }
                }
            }
        } else {
            SettingsGroup {
                // The toggle only writes to the store; the checked state changes after config is
                // re-read.
                ToggleRow("启用来电拦截", checked = config.getBoolean("enabled")) {
                    CallBlockingStore.setEnabled(context, it)
                }
            }

            // The SIM permission group disappears once READ_PHONE_STATE is granted.
            if (!phoneStateGranted) {
                SettingsGroup {
                    SettingRow(
                        title = "识别 SIM 卡",
                        onClick = { phoneLauncher.launch(Manifest.permission.READ_PHONE_STATE) },
                    )
                    if (phoneDenied) {
                        SettingRow(
                            title = "打开应用权限设置",
                            onClick = {
                                context.startActivity(
                                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                                )
                            },
                        )
                    }
                }
            }

            // Both the in-app request and the settings shortcut are offered, since a refused
            // request may no longer show a system prompt.
            if (!contactsGranted) {
                SettingsGroup {
                    SettingRow(
                        title = "允许读取系统通讯录",
                        subtitle = "未授权或查询失败时，陌生号码规则自动放行",
                        onClick = { contactsLauncher.launch(Manifest.permission.READ_CONTACTS) },
                    )
                    SettingRow(
                        title = "打开应用权限设置",
                        onClick = {
                            context.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                            )
                        },
                    )
                }
            }

            // Exactly two slots are always drawn, whether or not a SIM is detected in them.
            for (slot in 0 until 2) {
                val entry = simEntries.find { it.slot == slot }
                // Only slot 1 can follow; then every key is read with the "sim1_" prefix, for
                // example "sim1_patterns" instead of "sim2_patterns".
                val follows = slot == 1 && config.getBoolean("sim2_follow_sim1")
                val prefix = if (follows) "sim1_" else "sim${slot + 1}_"
                val patterns = config.getStringArray("${prefix}patterns").orEmpty()
                GroupTitle("SIM ${slot + 1}")
                SettingsGroup {
                    SettingRow(
                        title = entry?.name ?: "SIM ${slot + 1}",
                        subtitle = when {
                            // The permission case is checked first because without it activeSims
                            // is empty and every slot would otherwise read as having no SIM.
                            !phoneStateGranted -> "等待电话权限"
                            entry == null -> "此卡槽暂无已启用的 SIM 卡"
                            else -> "已识别 · 卡槽 ${slot + 1}"
                        },
                    )
                    if (slot == 1) {
                        ToggleRow("跟随 SIM 1", checked = follows) {
                            CallBlockingStore.setFollowSim1(context, it)
                        }
                    }
                    if (!follows) {
                        // Setters take the slot, not the prefix; when reject-all is on, the other
                        // rules for that slot are hidden but kept in storage.
                        val rejectAll = config.getBoolean("${prefix}reject_all")
                        ToggleRow("拦截全部来电", checked = rejectAll) {
                            CallBlockingStore.setRejectAll(context, slot, it)
                        }
                        if (!rejectAll) {
                            ToggleRow(
                                "拦截陌生号码",
                                checked = config.getBoolean("${prefix}reject_strangers"),
                                subtitle = "不在系统通讯录；未授权、查询失败、缓存过期或有效号码超过 4000 个时此规则放行",
                            ) { CallBlockingStore.setRejectStrangers(context, slot, it) }
                            ToggleRow(
                                "三分钟重复来电放行",
                                checked = config.getBoolean("${prefix}allow_repeat"),
                                subtitle = "同卡同号码的第二通仅豁免陌生规则，不豁免手动号码规则",
                            ) { CallBlockingStore.setAllowRepeat(context, slot, it) }
                            // Delete re-reads the array at click time and checks the index, so a
                            // list that shrank since composition cannot cause an out-of-range
                            // removal.
                            patterns.forEachIndexed { index, pattern ->
                                SettingRow(
                                    title = pattern,
                                    onClick = { ruleEdit = RuleEdit(slot, index, pattern) },
                                    trailing = {
                                        IconButton(onClick = {
                                            val next = config.getStringArray("${prefix}patterns").orEmpty().toMutableList()
                                            if (index in next.indices) {
                                                next.removeAt(index)
                                                CallBlockingStore.setPatterns(
                                                    context,
                                                    slot,
                                                    next.toTypedArray(),
                                                )
                                            }
                                        }) { Icon(Icons.Default.Delete, contentDescription = "删除 $pattern") }
                                    },
                                )
                            }
                            // Opens the dialog in add mode with no index and an empty value.
                            SettingRow(
                                "添加号码规则",
                                null,
                                { ruleEdit = RuleEdit(slot, null, "") },
                                { Icon(Icons.Default.Add, contentDescription = null) },
                            )
                        }
                    } else {
                        // patterns was read with the "sim1_" prefix here, so the count is SIM 1's
                        // rule count.
                        SettingRow(
                            title = "当前生效设置",
                            subtitle = if (config.getBoolean("sim1_reject_all")) {
                                "跟随 SIM 1：拦截全部来电"
                            } else {
                                "跟随 SIM 1：${patterns.size} 条号码规则；陌生拦截${if (config.getBoolean("sim1_reject_strangers")) "开" else "关"}；重复放行${if (config.getBoolean("sim1_allow_repeat")) "开" else "关"}"
                            },
                        )
                    }
                }
            }

            GroupTitle("记录")
            SettingsGroup {
                // The row shows the count of records as currently loaded, for example "3 条".
                SettingRow("拦截记录", records.size.toString() + " 条", onRecords)
            }
        }
    }

    // onSave returns null on success or an error message for the dialog. It always reads the
    // slot's own key, never a followed one. With ["123", "456*"], saving "456*" while editing
    // index 0 finds duplicate 1, which differs from 0, so the save is refused. Saving an unchanged
    // rule at its own index passes. The limit of 100 applies only to additions, and an edit whose
    // index has since vanished is refused.
    ruleEdit?.let { edit ->
        RuleDialog(
            slot = edit.slot,
            index = edit.index,
            value = edit.value,
            onDismiss = { ruleEdit = null },
            onSave = { normalized ->
                val current = config.getStringArray("sim${edit.slot + 1}_patterns").orEmpty().toMutableList()
                val duplicate = current.indexOf(normalized)
                if (duplicate >= 0 && (edit.index == null || duplicate != edit.index)) return@RuleDialog "规则已存在"
                if (edit.index == null && current.size >= 100) {
                    // Existing lists above 100 are not trimmed; only new additions are blocked.
                    return@RuleDialog "每张卡最多保存 100 条规则"
                }
                val index = edit.index
                if (index == null) {
                    current += normalized
                    CallBlockingStore.setPatterns(context, edit.slot, current.toTypedArray())
                } else {
                    // The list may have shrunk while the dialog was open, for example after a
                    // delete from another path.
                    if (index !in current.indices) return@RuleDialog "规则已不存在"
                    current[index] = normalized
                    CallBlockingStore.setPatterns(context, edit.slot, current.toTypedArray())
                }
                null
            },
        )
    }

    // The record list empties once records are re-read after the store clears them; nothing here
    // resets it directly.
    if (clearDialog) {
        AlertDialog(
            onDismissRequest = { clearDialog = false },
            title = { Text("清空拦截记录") },
            confirmButton = {
                TextButton(onClick = {
                    CallBlockingStore.clearRecords(context)
                    clearDialog = false
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { clearDialog = false }) { Text("取消") } },
        )
    }
}

/**
 * Save trims the input and rejects an empty result. It then normalizes through
 * CallBlockingRules.normalizePattern, whose exception message, or a default text, becomes the
 * error. A normalized value goes to onSave, and the dialog closes only when onSave returns null.
 */
@Composable
private fun RuleDialog(slot: Int, index: Int?, value: String, onDismiss: () -> Unit, onSave: (String) -> String?) {
    // Keyed on value so opening the dialog for another rule starts from that rule's text; typing
    // also clears any shown error.
    var input by remember(value) { mutableStateOf(value) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${if (index == null) "添加" else "编辑"} SIM ${slot + 1} 号码规则") },
        text = {
            TextField(
                value = input,
                onValueChange = {
                    input = it
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("精确号码或以 * 结尾的通配规则") },
                supportingText = { error?.let { Text(it) } },
                isError = error != null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedIndicatorColor = MaterialTheme.colorScheme.primary,
                    unfocusedIndicatorColor = MaterialTheme.colorScheme.outline,
                ),
            )
        },
        confirmButton = {
            TextButton(onClick = {
                val trimmed = input.trim()
                if (trimmed.isEmpty()) error = "请输入号码或通配规则"
                else runCatching { CallBlockingRules.normalizePattern(trimmed) }.fold(
                    onSuccess = { normalized -> onSave(normalized)?.let { error = it } ?: onDismiss() },
                    onFailure = { error = it.message ?: "规则格式有误" },
                )
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** CallBlockingScreen's refresh for holders kept outside the screen, as SimSubscriptionListener uses. */
internal fun refresh(
    context: Context,
    config: MutableState<Bundle>,
    records: MutableState<List<Bundle>>,
    sims: MutableState<List<SimEntry>>,
    contactsGranted: MutableState<Boolean>,
    phoneStateGranted: MutableState<Boolean>,
) {
    // Each assignment to a MutableState causes composables reading it to recompose; the order
    // matches the screen's local refresh.
    config.value = CallBlockingStore.readConfig(context)
    records.value = CallBlockingStore.readRecords(context).toList()
    sims.value = activeSims(context)
    contactsGranted.value = context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
    phoneStateGranted.value = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
}

/**
 * The suppression relies on the explicit permission check at the start.
 */
@Suppress("MissingPermission")
private fun activeSims(context: Context): List<SimEntry> {
    // Without READ_PHONE_STATE an empty list is returned instead of calling the subscription API.
    if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        return emptyList()
    }
    // A missing service, a null subscription list or any thrown exception yields an empty list.
    // Only slots 0 and 1 are kept, matching the two slots the screen draws.
    return runCatching {
        context
            .getSystemService(SubscriptionManager::class.java)!!
            .activeSubscriptionInfoList
            .orEmpty()
            .filter { it.simSlotIndex in 0 until 2 }
            .map { SimEntry(it.simSlotIndex, it.displayName.toString(), it.subscriptionId) }
    }.getOrDefault(emptyList())
}
