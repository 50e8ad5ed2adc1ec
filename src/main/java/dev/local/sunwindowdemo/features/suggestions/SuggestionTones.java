/*
 * Holds a light and a dark accent color for each suggestion kind, and blends an accent over a
 * surface color to make an opaque container color. tone picks one of a pair by the dark flag, and
 * container mixes it at CONTAINER_ALPHA.
 */
package dev.local.sunwindowdemo.features.suggestions;

import android.graphics.Color;

public final class SuggestionTones {
    /**
     * This is the tone's weight in the blend; the surface gets the remaining 0.84.
     */
    public static final float CONTAINER_ALPHA = 0.16f;

    public static final int TORCH_LIGHT = 0xffb26a00;
    public static final int TORCH_DARK = 0xffffb74d;
    public static final int OTP_LIGHT = 0xff00897b;
    public static final int OTP_DARK = 0xff4db6ac;
    public static final int MAP_LIGHT = 0xff2e7d32;
    public static final int MAP_DARK = 0xff81c784;
    public static final int AWAKE_LIGHT = 0xffc58a00;
    public static final int AWAKE_DARK = 0xffffd54f;
    public static final int ROTATE_LIGHT = 0xff00639b;
    public static final int ROTATE_DARK = 0xff8ecdf8;

    private SuggestionTones() {}

    public static int tone(boolean dark, int light, int darkTone) {
        return dark ? darkTone : light;
    }

    // Mixes the tone over the surface at CONTAINER_ALPHA opacity.
    public static int container(int surface, int tone) {
        // For example, a white surface red of 255 with a tone red of 0 gives 255 × 0.84 + 0 =
        // 214.2, which rounds to 214.
        int red = Math.round(Color.red(surface) * (1f - CONTAINER_ALPHA) + Color.red(tone) * CONTAINER_ALPHA);
        int green = Math.round(Color.green(surface) * (1f - CONTAINER_ALPHA) + Color.green(tone) * CONTAINER_ALPHA);
        int blue = Math.round(Color.blue(surface) * (1f - CONTAINER_ALPHA) + Color.blue(tone) * CONTAINER_ALPHA);
        // The alpha of both inputs is ignored, so the result is always fully opaque.
        return Color.rgb(red, green, blue);
    }
}
