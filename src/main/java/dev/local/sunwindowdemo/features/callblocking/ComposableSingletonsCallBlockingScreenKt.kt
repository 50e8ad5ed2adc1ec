/*
 * Holds fixed composable lambdas for call-blocking UI as object fields, so each is built once and
 * reused. Each one only emits a single Text or Icon.
 */
package dev.local.sunwindowdemo.features.callblocking

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCallBlockingScreenKt {
    /**
     * The RowScope receiver lets these labels serve as button content slots.
     */
    val clearRecordsLabel: @Composable RowScope.() -> Unit = {
        Text("清空记录")
    }

    /**
     * A null content description gives the icon no accessibility label.
     */
    val addIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, null)
    }

    val clearLabel: @Composable RowScope.() -> Unit = {
        Text("清空")
    }

    val clearCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val saveLabel: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    /**
     * This has the same text as clearCancelLabel but is a separate instance.
     */
    val editCancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val clearRecordsTitle: @Composable () -> Unit = {
        Text("清空拦截记录？")
    }

    val ruleFieldLabel: @Composable () -> Unit = {
        Text("号码或通配规则")
    }
}
