/*
 * Runs the small window's quick actions on the device: volume mute, do-not-disturb, Wi-Fi, dark
 * mode, rotation lock, auto brightness, airplane mode, battery saver, flashlight, screen recording
 * and screenshots. action() dispatches on a string key, and any RuntimeException from an action
 * becomes a log entry plus a generic toast. Recording and screenshots first dismiss the window and
 * wait briefly, and the screenshot call itself runs on a single background thread. Airplane mode
 * and battery saver try a reflective platform method first, then fall back to writing the global
 * setting and sending a broadcast. Torch state is mirrored from a camera callback delivered on the
 * main handler, and close() undoes that registration, pending posts and the worker.
 */
package dev.local.sunwindowdemo

import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import java.util.concurrent.Executors

/** Performs the window's quick actions on the host device. */
internal class WindowQuickHost(
    private val context: Context,
    private val dismiss: Runnable,
    private val currentApp: Runnable
) : AutoCloseable {
    /**
     * Main-thread handler used for delayed actions, torch callbacks and toasts coming from the
     * worker; close() clears everything posted here.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so screenshot requests run one at a time in the order they were posted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val audio = context.getSystemService(AudioManager::class.java)
    private val notifications = context.getSystemService(NotificationManager::class.java)
    private val wifi = context.getSystemService(WifiManager::class.java)
    /**
     * Must be initialized before torchCamera below, because findTorchCamera() reads it during
     * construction.
     */
    private val cameras = context.getSystemService(CameraManager::class.java)
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Music volume saved before muting; it starts at 1, so unmuting without an earlier mute
     * restores volume 1.
     */
    private var lastVolume = 1
    /**
     * Changed only by the torch callback; until the first callback arrives it stays false.
     */
    private var torchOn = false
    private var torchCamera = findTorchCamera()
    private val torchCallback = object : CameraManager.TorchCallback() {
        override fun onTorchModeChanged(changedCameraId: String, enabled: Boolean) {
            // Events for other cameras are ignored, so only the chosen flash camera drives
            // torchOn.
            if (changedCameraId == torchCamera) torchOn = enabled
        }

        override fun onTorchModeUnavailable(changedCameraId: String) {
            if (changedCameraId == torchCamera) torchOn = false
        }
    }.also { listener -> runCatching { cameras?.registerTorchCallback(listener, main) } }

    fun entries(): List<AppList.QuickEntry> = QuickActionCatalog.entries(context)

    fun action(value: String) {
        // NullPointerException from a missing system service and SecurityException from a denied
        // setting write are both RuntimeExceptions, so they end in the generic toast; unknown keys
        // do nothing.
        try { when (value) {
            "record" -> { dismiss.run(); main.postDelayed({ if (!WindowTools.record()) message("录屏入口暂未就绪，请先打开一次系统快捷设置") }, 200L) }
            "screenshot" -> { dismiss.run(); main.postDelayed({ worker.execute {
                // Toast must be shown from the main thread, so the failure message is posted back
                // from the worker.
                if (!WindowTools.screenshot(context)) main.post { message("截屏请求未完成") }
            } }, 240L) }
            "mute" -> {
                // Example: volume 6 is saved and set to 0; on the next press current is 0, so 6 is
                // clamped into 1..max (for example 1..15) and restored.
                val current = audio!!.getStreamVolume(AudioManager.STREAM_MUSIC)
                if (current > 0) lastVolume = current
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, if (current > 0) 0 else lastVolume.coerceIn(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)), 0)
            }
            "dnd" -> notifications!!.setInterruptionFilter(if (notifications.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL) NotificationManager.INTERRUPTION_FILTER_PRIORITY else NotificationManager.INTERRUPTION_FILTER_ALL)
            "wifi" -> if (!wifi!!.setWifiEnabled(!wifi.isWifiEnabled)) message("Wi-Fi 切换未完成")
            "darkmode" -> context.getSystemService(UiModeManager::class.java)!!.setNightMode(
                if (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES) UiModeManager.MODE_NIGHT_NO
                else UiModeManager.MODE_NIGHT_YES
            )
            "rotation" -> {
                // A missing setting reads as 1, so the device is treated as auto-rotating and the
                // first press locks it.
                val enabled = Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1) != 0
                // 锁定前记录当前实际方向。
                if (enabled) Settings.System.putInt(context.contentResolver, Settings.System.USER_ROTATION, context.display?.rotation ?: 0)
                // Auto-rotate is always flipped; USER_ROTATION is written above only when locking,
                // so the screen stays in its present orientation.
                Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, (if (enabled) 0 else 1))
            }
            "autobrightness" -> {
                // A missing setting reads as manual, so the first press switches to automatic.
                val automatic = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, if (automatic) Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL else Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
            }
            "airplane" -> toggleAirplane()
            "batterysaver" -> toggleBatterySaver()
            "flashlight" -> toggleTorch()
            "current" -> currentApp.run()
        } } catch (e: RuntimeException) { Log.w(TAG, "QUICK_ACTION_FAILED $value", e); message("操作未完成，请稍后重试") }
    }

    private fun message(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    // Picks a camera with a flash, preferring the back-facing one.
    private fun findTorchCamera(): String? {
        val manager = cameras ?: return null
        // If the camera list cannot be read, the device is treated as having no flashlight.
        val ids = try { manager.cameraIdList.asList() } catch (_: CameraAccessException) { return null } catch (_: RuntimeException) { return null }
        val flashIds = ids.filter { runCatching { manager.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true }.getOrDefault(false) }
        // Example: ids "0" and "1" both have a flash and only "1" faces back, so "1" is chosen;
        // with no back-facing flash camera the first flash camera is used, and with none the
        // result is null.
        return flashIds.firstOrNull { runCatching { manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK }.getOrDefault(false) }
            ?: flashIds.firstOrNull()
    }

    private fun toggleTorch() {
        val manager = cameras
        val id = torchCamera
        // message() returns Unit, so this both shows the toast and leaves the method.
        if (manager == null || id == null) return message("此设备没有可用闪光灯")
        // Requests the opposite of the mirrored state; the callback then updates torchOn when the
        // change takes effect.
        try { manager.setTorchMode(id, !torchOn) } catch (_: CameraAccessException) {
            message("手电筒暂不可操作")
        } catch (_: RuntimeException) {
            message("手电筒暂不可操作")
        }
    }

    private fun toggleAirplane() {
        // This is the target state: a stored 0 (off) gives true, and 1 is written below.
        val enabled = Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 0
        val manager = connectivity
        // 先尝试隐藏 API，失败再写 Settings 并广播。
        var hidden = false
        if (manager != null) {
            try {
                val method = ConnectivityManager::class.java.getDeclaredMethod("setAirplaneMode", Boolean::class.javaPrimitiveType)
                method.isAccessible = true
                // Any Throwable from lookup, access or the call itself leaves hidden false and
                // falls through to the settings path.
                method.invoke(manager, enabled)
                hidden = true
            } catch (_: Throwable) { Unit }
        }
        if (hidden) return
        try {
            Settings.Global.putInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, if (enabled) 1 else 0)
            // The broadcast carries the new state in the "state" extra.
            context.sendBroadcast(android.content.Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", enabled))
        } catch (_: RuntimeException) {
            message("飞行模式切换未完成")
        }
    }

    private fun toggleBatterySaver() {
        val power = context.getSystemService(PowerManager::class.java)
        // Target state is the opposite of the current mode; a missing PowerManager throws here and
        // action() reports it.
        val enabled = !power!!.isPowerSaveMode
        var hidden = false
        try {
            val method = PowerManager::class.java.getDeclaredMethod("setPowerSaveModeEnabled", Boolean::class.javaPrimitiveType)
            method.isAccessible = true
            method.invoke(power, enabled)
            hidden = true
        } catch (_: Throwable) {
            hidden = false
        }
        if (hidden) return
        try {
            Settings.Global.putInt(context.contentResolver, "low_power_mode", if (enabled) 1 else 0)
            context.sendBroadcast(android.content.Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
            // Only the fallback path checks the result: 650 ms later, a mode that still differs
            // from the target shows a failure toast.
            main.postDelayed({ if (power.isPowerSaveMode != enabled) message("省电模式切换未完成") }, 650)
        } catch (_: RuntimeException) {
            message("省电模式切换未完成")
        }
    }

    override fun close() {
        runCatching { cameras?.unregisterTorchCallback(torchCallback) }
        // A null token removes every pending runnable and message on this handler, including
        // delayed record, screenshot and battery-saver checks.
        main.removeCallbacksAndMessages(null)
        // Interrupts a screenshot still running and drops queued ones.
        worker.shutdownNow()
    }

    private companion object { const val TAG = "NativeComplements" }
}
