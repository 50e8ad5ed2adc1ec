@file:Suppress(
    "UnusedReceiverParameter",
    "ktlint:standard:no-empty-first-line-in-method-block",
    "ktlint:standard:max-line-length",
)

package dev.local.sunwindowdemo.features.diagnostics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text

/**
 * Composable lambdas for the DiagnosticsScreen.
 *
 * Compose's compiler wraps lambdas capturing no variables in a lambda property
 * so each recomposition reuses the same instance.
 *
 * The receiver is `RowScope` because these are the content lambdas of buttons.
 */
object ComposableSingletonsDiagnosticsScreenKt {
    /**
     * The label reads "Start recording (overwrite old records)", so users are told before earlier
     * data is replaced.
     */
    internal val `startRecordingLambda`: @Composable RowScope.() -> Unit =
        {
            Text(text = "开始记录（覆盖旧记录）")
        }

    internal val `stopLambda`: @Composable RowScope.() -> Unit =
        {
            Text(text = "停止")
        }

    /**
     * The label says a location is chosen first, then the records are exported as a ZIP.
     */
    internal val `chooseLocationExportLambda`: @Composable RowScope.() -> Unit =
        {
            Text(text = "选择位置并导出 ZIP")
        }

    internal val `deleteLocalRecordsLambda`: @Composable RowScope.() -> Unit =
        {
            Text(text = "删除本地记录")
        }
}
