/*
 * Chooses the app's Material 3 color scheme and keeps the hosting window in step with it.
 * Wallpaper-based dynamic colors are used unless dynamic is false, in which case small fixed
 * palettes apply. After each composition, a side effect finds the Activity behind the context and
 * paints its background and system bars with the chosen surface color. The content is then wrapped
 * in MaterialExpressiveTheme with expressive motion.
 */
package dev.local.sunwindowdemo.core.ui

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ComplementsTheme(
    dark: Boolean = isSystemInDarkTheme(),
    dynamic: Boolean = true,
    content: @Composable () -> Unit,
) {
    val colorScheme = if (dynamic && dark) {
        dynamicDarkColorScheme(LocalContext.current)
    } else if (dynamic) {
        dynamicLightColorScheme(LocalContext.current)
    } else {
        if (dark) {
            // Only these roles are set, and every other role keeps the defaults of darkColorScheme
            // or lightColorScheme.
            darkColorScheme(
                primary = Color(0xFFB5C9ED),
                background = Color(0xFF141318),
                surface = Color(0xFF141318),
                surfaceContainerLow = Color(0xFF1D1C22),
                surfaceContainerHighest = Color(0xFF35343B),
            )
        } else {
            lightColorScheme(
                primary = Color(0xFF405F91),
                background = Color(0xFFEFEEF6),
                surface = Color(0xFFEFEEF6),
                surfaceContainerLow = Color(0xFFFAF8FE),
                surfaceContainerHighest = Color(0xFFE2E2EC),
            )
        }
    }
    val view = LocalView.current
    val context = LocalContext.current
    SideEffect {
        // Unwrap the context until the hosting activity is reached
        var current = context
        // Stops at the first Activity or at a context that is no wrapper; in the latter case the
        // safe cast yields null and the effect returns without touching any window.
        while (current is ContextWrapper && current !is Activity) {
            current = current.baseContext
        }
        val activity = current as? Activity
        val window = activity?.window ?: return@SideEffect
        window.setBackgroundDrawable(ColorDrawable(colorScheme.surface.toArgb()))
        // Luminance above 0.5 counts as light, so surface 0xFFEFEEF6 asks for dark bar icons and
        // 0xFF141318 for light ones.
        val isLight = colorScheme.surface.luminance() > 0.5f
        WindowCompat.getInsetsController(window, view).apply {
            isAppearanceLightStatusBars = isLight
            isAppearanceLightNavigationBars = isLight
        }
        // Turning off contrast scrims and making both bars transparent lets the surface-colored
        // window background show behind them.
        window.isNavigationBarContrastEnforced = false
        window.isStatusBarContrastEnforced = false
        window.navigationBarColor = 0
        window.statusBarColor = 0
    }
    MaterialExpressiveTheme(
        colorScheme = colorScheme,
        motionScheme = MotionScheme.expressive(),
        content = content,
    )
}
