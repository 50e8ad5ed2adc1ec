package dev.local.sunwindowdemo

/** 小窗运行状态。 */
data class WindowRuntime(
    val received: Boolean = false,
    val compatible: Boolean = false,
    val hostConnected: Boolean = false,
    val state: String = "unknown",
    val controlEnabled: Boolean = true,
    val hasJournal: Boolean = false,
    val report: String = "正在检查小窗后端…",
    val lastTouch: String = "尚无手势记录"
)
