package dev.local.sunwindowdemo.core.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Accent and secondary text colours for screens drawn outside the theme's roles; readable on light and dark. */
val HmapAccent = Color(0xFF5E81C0)
val HmapText2 = Color(0xFF8E9099)

/**
 * A rounded block that stacks its rows; the rows themselves are transparent so the group colour shows.
 */
@Composable
fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(content = content)
    }
}

@Composable
fun GroupTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
fun Hint(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * A null onClick leaves the row inert. The icon sits at the start, trailing at the end.
 */
@Composable
fun SettingRow(
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    ListItem(
        headlineContent = { Text(title) },
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
        supportingContent = subtitle?.let { { Text(it) } },
        leadingContent = icon,
        trailingContent = trailing,
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

@Composable
fun ToggleRow(title: String, subtitle: String? = null, checked: Boolean, onCheckedChange: (Boolean) -> Unit) =
    SwitchRow(title, subtitle, null, checked, onCheckedChange)

@Composable
fun IconToggleRow(title: String, icon: @Composable () -> Unit, checked: Boolean, onCheckedChange: (Boolean) -> Unit) =
    SwitchRow(title, null, icon, checked, onCheckedChange)

/**
 * The whole row toggles the switch; the switch itself only draws the state.
 */
@Composable
private fun SwitchRow(
    title: String,
    subtitle: String?,
    icon: (@Composable () -> Unit)?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        supportingContent = subtitle?.let { { Text(it) } },
        leadingContent = icon,
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/**
 * The row body runs onClick (e.g. opens details); the switch beyond the divider toggles on its own.
 */
@Composable
fun SplitSwitchRow(
    title: String,
    subtitle: String? = null,
    icon: @Composable () -> Unit,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = subtitle?.let { { Text(it) } },
        leadingContent = icon,
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                VerticalDivider(Modifier.height(32.dp))
                Switch(checked = checked, onCheckedChange = onCheckedChange)
            }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

@Composable
fun SliderRow(
    title: String,
    subtitle: String? = null,
    value: Int,
    range: IntRange,
    suffix: String,
    onValueChange: (Int) -> Unit,
) = SliderBody(title, subtitle, null, value, range, suffix, onValueChange)

@Composable
fun IconSliderRow(
    title: String,
    icon: @Composable () -> Unit,
    value: Int,
    valueRange: IntRange,
    valueSuffix: String,
    onValueChange: (Int) -> Unit,
) = SliderBody(title, null, icon, value, valueRange, valueSuffix, onValueChange)

/**
 * The label follows the thumb while dragging; onValueChange gets the rounded, in-range value once
 * the drag ends, since every write is broadcast to the hooked side.
 */
@Composable
private fun SliderBody(
    title: String,
    subtitle: String?,
    icon: (@Composable () -> Unit)?,
    value: Int,
    range: IntRange,
    suffix: String,
    onValueChange: (Int) -> Unit,
) {
    var position by remember(value) { mutableFloatStateOf(value.coerceIn(range).toFloat()) }
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            icon?.invoke()
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                if (subtitle != null) {
                    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Text("${position.roundToInt()}$suffix", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        }
        Slider(
            value = position,
            onValueChange = { position = it },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            onValueChangeFinished = { onValueChange(position.roundToInt().coerceIn(range)) },
        )
    }
}

/**
 * A named built-in icon; kinds without their own picture get the settings icon.
 */
@Composable
fun Glyph(kind: String) {
    val image = when (kind) {
        "window" -> Icons.Filled.Home
        "barrage" -> Icons.Filled.Notifications
        "spark" -> Icons.Filled.Star
        "apps" -> Icons.AutoMirrored.Filled.List
        "phone" -> Icons.Filled.Phone
        "shake" -> Icons.Filled.Refresh
        "edge" -> Icons.Filled.Lock
        "info" -> Icons.Filled.Info
        "chevron" -> Icons.AutoMirrored.Filled.KeyboardArrowRight
        "folder" -> Icons.Filled.AddCircle
        "gesture" -> Icons.Filled.ThumbUp
        "check" -> Icons.Filled.Check
        else -> Icons.Filled.Settings
    }
    Icon(
        image,
        contentDescription = null,
        tint = if (kind == "chevron") MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
    )
}
