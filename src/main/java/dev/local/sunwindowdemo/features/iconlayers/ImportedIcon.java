/*
 * Wraps caller-supplied bitmaps as the background, foreground and optional monochrome layers of an
 * adaptive icon. Each bitmap becomes a filtered BitmapDrawable stretched over its layer. The
 * bitmaps and Resources are kept so that getConstantState can build fresh icons with the same
 * layers.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class ImportedIcon extends AdaptiveIconDrawable {
    private final Resources resources;
    private final Bitmap background;
    private final Bitmap foreground;
    private final Bitmap monochrome;

    public ImportedIcon(Resources resources, Bitmap background, Bitmap foreground) {
        this(resources, background, foreground, null);
    }

    public ImportedIcon(Resources resources, Bitmap background, Bitmap foreground,
                        Bitmap monochrome) {
        // The monochrome layer is passed as null when no bitmap is given, so the three-argument
        // constructor yields an icon without a monochrome layer.
        super(layer(resources, background),
                layer(resources, foreground),
                monochrome == null ? null : layer(resources, monochrome));
        this.resources = resources;
        this.background = background;
        this.foreground = foreground;
        this.monochrome = monochrome;
    }

    private static Drawable layer(Resources resources, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        // FILL gravity stretches the bitmap across the whole layer bounds instead of drawing it at
        // its intrinsic size.
        drawable.setGravity(android.view.Gravity.FILL);
        drawable.setFilterBitmap(true);
        return drawable;
    }

    @Override
    public ConstantState getConstantState() {
        return new ConstantState() {
            @Override
            public Drawable newDrawable() {
                return new ImportedIcon(resources, background, foreground, monochrome);
            }

            @Override
            public Drawable newDrawable(Resources resources) {
                return new ImportedIcon(resources, background, foreground, monochrome);
            }

            @Override
            public int getChangingConfigurations() {
                return 0;
            }
        };
    }
}
