/*
 * Holds three composable lambdas that take no parameters, each drawing a Glyph with a fixed kind
 * string, kept as object properties so every use shares one instance.
 */
@file:Suppress(
    "UnusedReceiverParameter",
    "ktlint:standard:no-empty-first-line-in-method-block",
    "ktlint:standard:max-line-length",
)

package dev.local.sunwindowdemo.features.floatingwindow.ui

import androidx.compose.runtime.Composable

import dev.local.sunwindowdemo.core.ui.Glyph

object ComposableSingletonsWindowScreensKt {
    /**
     * These take no receiver scope, unlike the list-item lambdas.
     */
    internal val `gestureGlyphLambda`: @Composable () -> Unit =
        {
            Glyph(kind = "gesture")
        }

    internal val `windowGlyphLambda`: @Composable () -> Unit =
        {
            Glyph(kind = "window")
        }

    internal val `checkGlyphLambda`: @Composable () -> Unit =
        {
            Glyph(kind = "check")
        }
}
