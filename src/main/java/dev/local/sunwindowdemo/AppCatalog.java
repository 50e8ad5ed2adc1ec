/*
 * Builds the list of launchable apps for the current user, each with a label, a 192px icon, an
 * uppercase sort key and a section letter. load reads the activities from LauncherApps and keeps
 * one entry per package, leaving out this app's own package. Each App constructor derives its sort
 * key through sortKey and its section through sectionFromKey. Icons pass through icon, which can
 * swap in a colored asset, then normalized and raster, which flatten them into bitmaps. The
 * transliterator behind sortKey is kept once per thread.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.icu.text.Transliterator;
import android.os.Process;

import dev.local.sunwindowdemo.features.iconlayers.IconAssets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class AppCatalog {
    /**
     * Each thread gets its own transliterator, created on first use; the ID chains Han-to-Latin,
     * Latin-to-ASCII and uppercase, so a Han label yields an uppercase ASCII key.
     */
    private static final ThreadLocal<Transliterator> PINYIN = ThreadLocal.withInitial(
            () -> Transliterator.getInstance("Han-Latin; Latin-ASCII; Upper"));

    /** Bake an icon onto a 192px adaptive-icon canvas with a white background and an inset gutter. */
    static Drawable normalized(Context context, Drawable icon) {
        // Adaptive icons already have their own layers and mask, so they are only rasterized, with
        // no white background or inset added.
        if (icon instanceof AdaptiveIconDrawable adaptive)
            return raster(context, adaptive);
        Bitmap raster = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        // Math.max(1, …) covers drawables whose intrinsic size is -1 and keeps the scale below
        // from dividing by zero.
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        // Aspect-fit into 192px; a 96x48 icon gives scale 2, w=192, h=96 and bounds
        // (0,48,192,144).
        float scale = 192f / Math.max(width, height);
        int w = Math.round(width * scale);
        int h = Math.round(height * scale);
        // The caller's bounds are saved and put back after the temporary drawing bounds are used.
        Rect oldBounds = new Rect(icon.getBounds());
        icon.setBounds((192 - w) / 2, (192 - h) / 2, (192 + w) / 2, (192 + h) / 2);
        icon.draw(new Canvas(raster));
        icon.setBounds(oldBounds);
        // The fitted bitmap becomes the foreground of an adaptive icon on white, inset 18% per
        // side, and is then rasterized again so the result is one flat bitmap.
        Drawable prepared = new AdaptiveIconDrawable(new ColorDrawable(0xffffffff),
                new InsetDrawable(new BitmapDrawable(context.getResources(), raster), .18f));
        return raster(context, prepared);
    }

    static Drawable icon(Context context, String packageName, Drawable systemIcon) {
        // Until IconAssets is ready every app gets a transparent placeholder, not its system icon.
        if (!IconAssets.ready()) return new ColorDrawable(Color.TRANSPARENT);
        Drawable colored = IconAssets.colored(context, packageName);
        if (colored != null) systemIcon = colored;
        return normalized(context, systemIcon);
    }

    /** Freeze any drawable into a 192px raster tile, restoring its bounds and alpha afterwards. */
    private static Drawable raster(Context context, Drawable source) {
        Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Rect oldBounds = new Rect(source.getBounds());
        int oldAlpha = source.getAlpha();
        // The finally block restores bounds and alpha even if draw throws; alpha is forced to 255
        // so a faded drawable still renders fully opaque.
        try {
            source.setBounds(0, 0, 192, 192);
            source.setAlpha(255);
            source.draw(new Canvas(bitmap));
        } finally {
            source.setBounds(oldBounds);
            source.setAlpha(oldAlpha);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    static List<App> load(Context context) {
        List<App> apps = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        LauncherApps launcher = context.getSystemService(LauncherApps.class);
        // A null package name lists the launchable activities of every package, for the current
        // user profile only.
        for (LauncherActivityInfo item : launcher.getActivityList(null, Process.myUserHandle())) {
            String pkg = item.getComponentName().getPackageName();
            // seen.add returns false for a package's second activity, so each package appears
            // once.
            if (pkg.equals(BuildConfig.APPLICATION_ID) || !seen.add(pkg)) continue;
            try {
                // A RuntimeException while reading the label or icon drops only that app.
                apps.add(new App(pkg, item.getLabel().toString(),
                        icon(context, pkg, item.getIcon(context.getResources().getDisplayMetrics().densityDpi))));
            } catch (RuntimeException ignored) {
                // Skip apps whose label or icon cannot be read.
            }
        }
        // Keys in section "#" get a "~" prefix, which sorts after 'Z' in code-unit order, so "9
        // LIVES" follows "ZOO"; ties break by package name.
        apps.sort(Comparator.comparing((App app) -> app.section.equals("#") ? "~" + app.sortKey : app.sortKey)
                .thenComparing(app -> app.pkg));
        return apps;
    }

    static String sortKey(String label) {
        // A null label becomes the empty string, which gives section "#".
        String text = label == null ? "" : label.trim();
        try {
            // If transliteration throws, the trimmed label is uppercased as it is.
            return PINYIN.get().transliterate(text).toUpperCase(Locale.ROOT);
        } catch (RuntimeException e) {
            return text.toUpperCase(Locale.ROOT);
        }
    }

    private static String sectionFromKey(String key) {
        // The section is the key's first character only if it is A–Z; an empty key or one starting
        // with a digit or symbol gives "#".
        return !key.isEmpty() && key.charAt(0) >= 'A' && key.charAt(0) <= 'Z'
                ? key.substring(0, 1) : "#";
    }

    static String section(String label) {
        return sectionFromKey(sortKey(label));
    }

    static final class App {
        final String pkg;
        final String label;
        final Drawable icon;
        final String sortKey;
        final String section;

        App(String pkg, String label, Drawable icon) {
            this.pkg = pkg;
            this.label = label;
            this.icon = icon;
            sortKey = AppCatalog.sortKey(label);
            // Sort key and section are fixed from the label when the App is built.
            section = AppCatalog.sectionFromKey(sortKey);
        }

        @Override
        public String toString() {
            // Returning the label means any view that shows toString displays the app name.
            return label;
        }
    }
}
