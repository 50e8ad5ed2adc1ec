/*
 * Holds the screen's observable state: saved window preferences, the latest backend report, and
 * the list of launchable apps. It wires these to their sources as they change: a preference
 * listener, a broadcast receiver for result intents, and a background catalog loader. All updates
 * are applied on the main looper through `handler`. A status check sends "STATUS" and arms a
 * two-second timer that fills in a fallback report if no result broadcast arrives first. `close()`
 * must be called once to unregister everything that `init` registers.
 */
package dev.local.sunwindowdemo

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.local.sunwindowdemo.features.iconlayers.IconAssets

class WindowController(private val activity: Activity) {
    private val store = WindowPreferenceStore(activity)
    /**
     * Compose-backed state that is refreshed by `change`, `resume()` and through `store`; outside
     * code can only read it.
     */
    var preferences by mutableStateOf(store.read())
        private set
    var runtime by mutableStateOf(WindowRuntime())
        private set
    var apps by mutableStateOf(emptyList<LaunchableApp>())
        private set
    var catalogLoaded by mutableStateOf(false)
        private set

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Incremented for every catalog load so that only the most recent load may publish its result.
     */
    private var catalogGeneration = 0
    /**
     * Copy of the last compatible result intent, kept so that `reopen()` can read its recovery
     * extras later.
     */
    private var recovery: Intent? = null
    private var destroyed = false
    /**
     * Reload callbacks may arrive on any thread, so this re-posts to the main looper and skips the
     * reload once the controller is closed.
     */
    private val iconsReloaded = Runnable { handler.post { if (!destroyed) loadCatalog() } }
    private val change = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        preferences = store.read()
    }
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only accept results sent by the system server (uid 1000).
            if (intent.action != "dev.nativecomplements.module.RESULT" || sentFromUid != Process.SYSTEM_UID) return
            // The result only counts as compatible when the "protocol" extra is exactly 16; a
            // missing extra reads as 0 and yields the "incompatible" state.
            val compatible = intent.getIntExtra("protocol", 0) == 16
            val hostConnected = intent.getBooleanExtra("hostConnected", false)
            val enabled = preferences.enabled
            val state = if (compatible) intent.getStringExtra("state") ?: "unknown" else "incompatible"
            val hasJournal = intent.getBooleanExtra("hasJournal", false)
            val report = if (compatible) {
                intent.getStringExtra("report") ?: "后端已连接"
            } else {
                "请重启手机，使系统后端与当前模块版本一致。"
            }
            val lastTouch = intent.getStringExtra("lastTouch") ?: "尚未收到角落触摸"
            runtime = WindowRuntime(
                true,
                compatible,
                hostConnected,
                state,
                enabled,
                hasJournal,
                report,
                lastTouch
            )
            // Recovery data, notifications and task trimming are only acted on for compatible
            // results.
            if (compatible) {
                recovery = Intent(intent)
                Wire.notification(
                    context,
                    runtime.state == "active" || runtime.state == "recovery"
                )
                // The default here is true, so trimming runs only when "hasJournal" is explicitly
                // false and the state is "idle".
                if (runtime.state == "idle" && !intent.getBooleanExtra("hasJournal", true)) {
                    TaskTools.trimIdle(activity)
                }
                // An "ACTIVE" event closes this screen only when it is the root of its task.
                if (intent.getStringExtra("event") == "ACTIVE" &&
                    activity.isTaskRoot
                ) {
                    activity.finishAndRemoveTask()
                }
            }
        }
    }
    /**
     * Runs two seconds after `check()`; it changes only the report, and only if no result
     * broadcast arrived in that time.
     */
    private val missing = Runnable {
        if (!runtime.received) {
            runtime = runtime.copy(
                report = "尚未收到系统后端回应。请在 LSPosed 启用模块，勾选系统框架、系统界面和 Pixel 启动器，然后重启手机。"
            )
        }
    }

    init {
        store.preferences.registerOnSharedPreferenceChangeListener(change)
        // Only senders holding the CONTROL permission can deliver to the receiver, and `onReceive`
        // additionally checks the sender's uid.
        activity.registerReceiver(
            receiver, IntentFilter("dev.nativecomplements.module.RESULT"),
            "dev.nativecomplements.module.CONTROL", null, Context.RECEIVER_EXPORTED
        )
        val appContext = activity.applicationContext
        IconAssets.onReload(iconsReloaded)
        IconAssets.connect(appContext)
        // Loads once right away; later loads come from `iconsReloaded`.
        loadCatalog()
    }

    private fun loadCatalog() {
        val appContext = activity.applicationContext
        // If load 1 is still running when load 2 starts, load 1 finishes with generation 1 != 2
        // and its list is dropped.
        val generation = ++catalogGeneration
        Thread({
            // Any failure in the catalog load yields an empty list, and `catalogLoaded` still
            // becomes true.
            val loaded = runCatching { AppCatalog.load(appContext) }
                .getOrDefault(emptyList())
            handler.post {
                if (!destroyed && generation == catalogGeneration) {
                    apps = loaded.map { LaunchableApp(it.pkg, it.label, it.icon) }
                    catalogLoaded = true
                }
            }
        }, "settings-app-catalog").start()
    }

    fun resume() {
        preferences = store.read()
        // The host connection is treated as unknown until a fresh result broadcast arrives.
        runtime = runtime.copy(hostConnected = false)
        check()
    }

    fun check() {
        // Clearing `received` is what allows `missing` to replace the report if no reply arrives
        // in time.
        runtime = runtime.copy(
            received = false,
            compatible = false,
            report = "正在检查小窗后端…"
        )
        // Removing any pending timer first means repeated checks leave only one timeout armed.
        handler.removeCallbacks(missing)
        Wire.send(activity, "STATUS")
        handler.postDelayed(missing, 2_000L)
    }

    fun boolean(key: String, value: Boolean) =
        store.boolean(key, value)

    fun number(key: String, value: Int) = store.number(key, value)

    fun blocked(packages: Set<String>) = store.blocked(packages)

    /**
     * Writes the inverse of the cached value; `preferences` itself updates only when the change
     * listener fires.
     */
    fun toggleControl() = store.boolean("enabled", !preferences.enabled)

    fun diagnostic() = TaskTools.openDiagnostic(activity)

    fun restore() = Wire.send(activity, "RESTORE")

    fun notifications() {
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 5)
        } else {
            toast("通知权限已开启")
        }
    }

    fun chrome() {
        // Opening requires the feature to be enabled plus a compatible result with a connected
        // host.
        if (!preferences.enabled || !runtime.compatible || !runtime.hostConnected) {
            toast("请先启用小窗控制并连接 SystemUI 宿主")
            return
        }
        val chrome = "com.android.chrome"
        // A null launch component means the package has no launchable entry on this device.
        if (activity.packageManager.getLaunchIntentForPackage(chrome)?.component == null) {
            toast("未找到 Chrome，可使用内置诊断页")
            return
        }
        Wire.send(activity, "OPEN", chrome, -1, Wire.token(), false)
    }

    fun reopen() {
        val packageName = recovery?.getStringExtra("recoverPackage")
        val token = recovery?.getStringExtra("recoverToken")
        val component = recovery?.getStringExtra("recoverComponent")
            ?.let(ComponentName::unflattenFromString)
        // The recovery package, token and component must all pass validation, and the component
        // must belong to that same package.
        if (!Wire.allowedPackage(packageName) ||
            !Wire.validToken(token) ||
            component == null ||
            component.packageName != packageName
        ) {
            toast("没有可重新打开的恢复记录，请先检查后端状态")
            return
        }
        val launch = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(component)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The identifier is set to the token only when this module's own package is being
        // reopened.
        if (packageName == "dev.nativecomplements.module") launch.identifier = token
        runCatching {
            activity.startActivity(launch)
            // `restore()` is scheduled 1.4 s later only if `startActivity` did not throw.
            handler.postDelayed({ restore() }, 1_400L)
        }.onFailure { toast("待恢复应用暂时无法打开，请查看诊断信息") }
    }

    private fun toast(message: String) =
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    fun close() {
        // Set before removing callbacks so that a catalog thread or reload posting later still
        // sees the controller as closed.
        destroyed = true
        IconAssets.removeOnReload(iconsReloaded)
        // A null token clears every pending runnable, including `missing` and a delayed
        // `restore()`.
        handler.removeCallbacksAndMessages(null)
        activity.unregisterReceiver(receiver)
        store.preferences.unregisterOnSharedPreferenceChangeListener(change)
    }
}
