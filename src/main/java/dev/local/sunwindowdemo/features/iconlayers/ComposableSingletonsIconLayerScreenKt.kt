/*
 * Keeps fixed composable lambdas as top-level values so one instance can be passed to icon slots,
 * button content and a title. The two lambdas with a RowScope receiver fit row-scoped content such
 * as a button body, while the others fit plain composable slots.
 */
package dev.local.sunwindowdemo.features.iconlayers

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * contentDescription is null, so accessibility services skip this icon, and any label has to come
 * from the surrounding content.
 */
internal val addIcon: @Composable () -> Unit = {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = null
                        )
                    }

internal val cancelImportButton: @Composable RowScope.() -> Unit = {
                Text("取消导入")
            }

/**
 * The tint reads MaterialTheme during composition, so the arrow follows the onSurfaceVariant
 * colour of whichever theme encloses it.
 */
internal val arrowIcon: @Composable () -> Unit = {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

/**
 * Draws nothing, so it can fill a composable slot that must be supplied but should stay visually
 * empty.
 */
internal val emptyLambda: @Composable () -> Unit = {}

internal val cancelButton: @Composable RowScope.() -> Unit = {
                Text("取消")
            }

internal val selectIconSourceText: @Composable () -> Unit = {
                Text("选择图标源")
            }
