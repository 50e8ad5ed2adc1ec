/*
 * Builds a fixed adaptive icon from the app's own resources: a solid color background, a vector
 * foreground, and the plain foreground again as the monochrome layer. Mode 2 selects the shifted
 * foreground and a different background color; any other mode uses the defaults. getConstantState
 * rebuilds the icon from the stored Resources and mode.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.res.Resources;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import dev.local.sunwindowdemo.R;

public final class LayeredTestIcon extends AdaptiveIconDrawable {
    private final Resources resources;
    private final int mode;

    public LayeredTestIcon(Resources resources, int mode) {
        // Both resource drawables are mutated so that state changes on this icon's layers do not
        // spread to other drawables loaded from the same resource.
        super(new ColorDrawable(mode == 2 ? 0xFF9EE9D9 : 0xFFFCE4EC),
                resources.getDrawable(mode == 2
                                ? R.drawable.icon_lab_foreground_shifted
                                : R.drawable.icon_lab_foreground,
                        null).mutate(),
                resources.getDrawable(R.drawable.icon_lab_foreground, null).mutate());
        this.resources = resources;
        this.mode = mode;
    }

    @Override
    public ConstantState getConstantState() {
        return new ConstantState() {
            @Override
            public Drawable newDrawable() {
                return new LayeredTestIcon(resources, mode);
            }

            @Override
            public Drawable newDrawable(Resources othersResources) {
                // Ignores the Resources passed in and rebuilds with the ones captured at
                // construction.
                return newDrawable();
            }

            @Override
            public int getChangingConfigurations() {
                return 0;
            }
        };
    }
}
