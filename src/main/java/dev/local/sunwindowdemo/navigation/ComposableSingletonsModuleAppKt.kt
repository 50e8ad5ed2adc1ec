/*
 * Stores composable slot contents as fields of one object: icons for a refresh action and two
 * vertical-dots menus, plus labels for removing an icon library. Each lambda is created once and
 * reused, so passing it keeps the same instance across recompositions.
 */
package dev.local.sunwindowdemo.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsModuleAppKt {
    internal val lambda_2142157031: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "刷新图标"
        )
    }

    /**
     * This shares the MoreVert image with the next lambda; only the content description tells the
     * two apart for accessibility.
     */
    internal val lambda_1306560081: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "批量设置"
        )
    }

    internal val lambda_721773537: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "更多"
        )
    }

    internal val lambda_1261529514: @Composable () -> Unit = @Composable {
        Text(
            text = "移除图标库"
        )
    }

    internal val lambda_454709194: @Composable () -> Unit = @Composable {
        Text(
            text = "移除图标库？"
        )
    }

    /**
     * The RowScope receiver lets this and the next label fill row-scoped content slots, such as a
     * button's.
     */
    internal val lambda_1556273359: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "移除"
        )
    }

    internal val lambda_1084917009: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "取消"
        )
    }
}
