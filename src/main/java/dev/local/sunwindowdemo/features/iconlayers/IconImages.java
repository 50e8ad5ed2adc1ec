/*
 * Turns a drawable or bitmap into square adaptive-icon material: a solid background bitmap and a
 * rescaled, centered foreground, plus a white alpha mask. separate first tries removeBorder, which
 * clears a uniform outer border by flood fill. If that succeeds, the median border color becomes
 * the background. Otherwise a rounded tile takes its color from just inside its edges, and
 * anything else uses the dominant histogram color. Foregrounds are placed with fit, which relies
 * on contentBounds. An alpha above 24 counts a pixel as present throughout, and color sampling
 * skips pixels with alpha below 128.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;

import java.util.Arrays;

public final class IconImages {
    /**
     * Fraction of the output side that the longer side of the foreground content fills, before the
     * adaptive-icon inset is applied.
     */
    static final float SUBJECT = .65f;
    private IconImages() { }

    public record Layers(Bitmap background, Bitmap foreground) { }

    /**
     * Draws the drawable centered in a size-by-size bitmap, scaling its longer intrinsic side to
     * size and keeping the aspect ratio. For example, 200x100 at size 108 gives scale 0.54, a
     * 108x54 draw and bounds (0,27,108,81). Drawables without positive intrinsic sizes are
     * stretched over the whole square.
     */
    public static Bitmap render(Drawable drawable, int size) {
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Rect bounds = new Rect(drawable.getBounds());
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        float scale = width > 0 && height > 0
                ? (float) size / Math.max(width, height) : 1f;
        int drawWidth = width > 0 && height > 0 ? Math.max(1, Math.round(width * scale)) : size;
        int drawHeight = width > 0 && height > 0 ? Math.max(1, Math.round(height * scale)) : size;
        try {
            drawable.setBounds((size - drawWidth) / 2, (size - drawHeight) / 2,
                    (size + drawWidth) / 2, (size + drawHeight) / 2);
            drawable.draw(new Canvas(image));
        } finally {
            // Restored in finally, so the caller's bounds come back even if draw throws.
            drawable.setBounds(bounds);
        }
        return image;
    }

    public static Bitmap solid(int color, int size) {
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        return image;
    }

    /**
     * The foreground and background are both square with the input's width, so the input is
     * expected to be square.
     */
    public static Layers separate(Bitmap image) {
        Bitmap transparent = removeBorder(image);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0,
                image.getWidth(), image.getHeight());
        // Median edge color when the border could be stripped, otherwise the most common color of
        // the whole image.
        int border = transparent != null ? borderColor(pixels, image.getWidth(), image.getHeight())
                : dominant(image);
        float extra = .25f;
        // The platform's inset fraction is read reflectively; the default is used if unavailable.
        try {
            extra = (float) AdaptiveIconDrawable.class.getDeclaredMethod("getExtraInsetFraction")
                    .invoke(null);
        } catch (Exception ignored) {
        }
        // Share of the layer inside the platform inset; with the default 0.25 this is 1 / 1.5 ≈
        // 0.667.
        float inset = 1f / (1f + 2f * extra);
        // A rounded tile with no strippable border is kept whole, shape included, at about 0.667 ×
        // 0.65 ≈ 0.43 of the side.
        if (transparent == null && roundedShape(image)) {
            Rect bounds = contentBounds(image);
            return new Layers(solid(insideEdgeColor(image, bounds), image.getWidth()),
                    fit(image, image.getWidth(), inset * SUBJECT));
        }
        Bitmap foregroundSource = transparent != null ? transparent : image;
        // Other subjects are scaled smaller, to 0.667 × 0.8 × 0.65 ≈ 0.35 of the side with the
        // default inset.
        Bitmap foreground = fit(foregroundSource, image.getWidth(), inset * .8f * SUBJECT);
        return new Layers(solid(border, image.getWidth()), foreground);
    }

    /**
     * Counts as rounded only when all four corner pixels are nearly transparent and the visible
     * content still spans at least 60% of the width and of the height.
     */
    static boolean roundedShape(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (Color.alpha(image.getPixel(0, 0)) >= 24
                || Color.alpha(image.getPixel(width - 1, 0)) >= 24
                || Color.alpha(image.getPixel(0, height - 1)) >= 24
                || Color.alpha(image.getPixel(width - 1, height - 1)) >= 24) {
            return false;
        }
        Rect bounds = contentBounds(image);
        return bounds.width() >= width * .6f
                && bounds.height() >= height * .6f;
    }

    /**
     * Takes eight positions at ninths along each edge, giving 32 samples. These lie 3 pixels in
     * from top and left, and 4 from bottom and right because those bounds are exclusive. The
     * result is a per-channel median, so it need not match any single sampled pixel.
     */
    static int insideEdgeColor(Bitmap image, Rect bounds) {
        int[] red = new int[8 * 4];
        int[] green = new int[red.length];
        int[] blue = new int[red.length];
        int count = 0;
        for (int step = 0; step < 8; step++) {
            float fraction = (step + 1) / 9f;
            int x = bounds.left + Math.round(bounds.width() * fraction);
            int y = bounds.top + Math.round(bounds.height() * fraction);
            // Samples just inside the top, bottom, left and right edges.
            int[][] points = {
                    {x, bounds.top + 3},
                    {x, bounds.bottom - 4},
                    {bounds.left + 3, y},
                    {bounds.right - 4, y}
            };
            for (int[] point : points) {
                // Clamping keeps samples inside the image when bounds touch or are smaller than
                // the 3–4 pixel offset.
                int px = Math.min(image.getWidth() - 1, Math.max(0, point[0]));
                int py = Math.min(image.getHeight() - 1, Math.max(0, point[1]));
                int pixel = image.getPixel(px, py);
                if (Color.alpha(pixel) < 128) continue;
                red[count] = Color.red(pixel);
                green[count] = Color.green(pixel);
                blue[count] = Color.blue(pixel);
                count++;
            }
        }
        if (count == 0) return dominant(image);
        Arrays.sort(red, 0, count);
        Arrays.sort(green, 0, count);
        Arrays.sort(blue, 0, count);
        int middle = count / 2;
        return Color.rgb(red[middle], green[middle], blue[middle]);
    }

    /**
     * Returns a 1x1 bitmap only when every pixel equals the top-left one exactly; otherwise the
     * same image comes back unchanged.
     */
    static Bitmap compactSolid(Bitmap image) {
        int color = image.getPixel(0, 0);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (image.getPixel(x, y) != color) return image;
        return image.getWidth() == 1 && image.getHeight() == 1 ? image : solid(color, 1);
    }

    /**
     * Draws the image scaled into the central 84.5% of each side, inset 7.75% on every edge; at
     * 108 pixels that is about 8.37 to 99.63.
     */
    static Bitmap algorithmForeground(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Bitmap fallback = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(fallback).drawBitmap(image, null, new RectF(
                width * .0775f, height * .0775f, width * .9225f,
                height * .9225f), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return fallback;
    }

    /**
     * Returns null unless at least 75% of edge pixels are close to the median edge color. In that
     * case it also returns null when the stripped image keeps under 1.5% or over 85% of its pixels
     * visible.
     */
    static Bitmap removeBorder(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int size = width * height;
        int[] pixels = new int[size];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        int border = borderColor(pixels, width, height);
        int matchingBorder = 0;
        int borderPixels = 0;
        for (int y = 0; y < height; y++){
            for (int x = 0; x < width; x++) {
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    // Each edge pixel is counted once here, so a 10x10 image has 36 edge pixels
                    // and needs 27 matches.
                    borderPixels++;
                    if (close(pixels[y * width + x], border)) matchingBorder++;
                }
            }
        }
        if (matchingBorder < borderPixels * .75f) return null;

        // Flood fill from the edges through pixels close to the border color.
        boolean[] visited = new boolean[size];
        // Each index is marked visited before it is pushed, so it enters the stack at most once
        // and size slots are always enough.
        int[] stack = new int[size];
        int depth = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only edge pixels seed the fill, so border-colored regions enclosed by the
                // subject are kept.
                if (x != 0 && y != 0 && x != width - 1 && y != height - 1) continue;
                int index = y * width + x;
                if (!close(pixels[index], border) || visited[index]) continue;
                visited[index] = true;
                stack[depth++] = index;
            }
        }
        while (depth > 0) {
            int index = stack[--depth];
            int x = index % width;
            int y = index / width;
            int[] neighbors = {
                    x > 0 ? index - 1 : -1, x < width - 1 ? index + 1 : -1,
                    y > 0 ? index - width : -1, y < height - 1 ? index + width : -1
            };
            for (int next : neighbors) {
                if (next < 0 || visited[next] || !close(pixels[next], border)) continue;
                visited[next] = true;
                stack[depth++] = next;
            }
        }
        // Every pixel reached from an edge becomes fully transparent.
        for (int i = 0; i < size; i++) if (visited[i]) pixels[i] = Color.TRANSPARENT;
        int opaque = 0;
        for (int pixel : pixels) if (Color.alpha(pixel) > 24) opaque++;
        if (opaque < size * .015f || opaque > size * .85f) return null;
        Bitmap clean = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        clean.setPixels(pixels, 0, width, 0, 0, width, height);
        return clean;
    }

    /**
     * Nearly transparent pixels always match, so transparent areas are flooded too. Otherwise the
     * squared RGB distance must be below 42² = 1764. A difference of (30,30,0) gives 1800 and does
     * not match.
     */
    private static boolean close(int pixel, int color) {
        if (Color.alpha(pixel) < 24) return true;
        int red = Color.red(pixel) - Color.red(color);
        int green = Color.green(pixel) - Color.green(color);
        int blue = Color.blue(pixel) - Color.blue(color);
        return red * red + green * green + blue * blue < 42 * 42;
    }

    /**
     * Per-channel median over the edge pixels; alpha is ignored. count tracks how many entries
     * were actually filled, and only that prefix is sorted.
     */
    private static int borderColor(int[] pixels, int width, int height) {
        int count = 0;
        int borderPixels = width * 2 + height * 2;
        int[] red = new int[borderPixels];
        int[] green = new int[borderPixels];
        int[] blue = new int[borderPixels];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                    int pixel = pixels[y * width + x];
                    red[count] = Color.red(pixel);
                    green[count] = Color.green(pixel);
                    blue[count] = Color.blue(pixel);
                    count++;
                }
        Arrays.sort(red, 0, count);
        Arrays.sort(green, 0, count);
        Arrays.sort(blue, 0, count);
        int middle = count / 2;
        return Color.rgb(red[middle], green[middle], blue[middle]);
    }

    /**
     * Buckets each channel into its top three bits. Color (200,100,50) falls in bucket 6·64+3·8+1
     * = 409, which maps back to the bucket center (208,112,48). Ties keep the bucket that reached
     * the count first. With no opaque samples, bucket 0 gives (16,16,16).
     */
    static int dominant(Bitmap image) {
        // Histogram over 3 bits per channel, sampling every other pixel.
        int[] counts = new int[8 * 8 * 8];
        int best = 0;
        for (int y = 0; y < image.getHeight(); y += 2)
            for (int x = 0; x < image.getWidth(); x += 2) {
                int color = image.getPixel(x, y);
                if (Color.alpha(color) < 128) continue;
                int index = (Color.red(color) >> 5 << 6)
                        | (Color.green(color) >> 5 << 3) | (Color.blue(color) >> 5);
                if (++counts[index] > counts[best]) best = index;
            }
        return Color.rgb(((best >> 6) & 7) * 32 + 16, ((best >> 3) & 7) * 32 + 16,
                (best & 7) * 32 + 16);
    }

    /**
     * Smallest rectangle holding every pixel with alpha above 24, with exclusive right and bottom;
     * an empty Rect is returned when no pixel qualifies.
     */
    public static Rect contentBounds(Bitmap image) {
        int left = image.getWidth();
        int top = image.getHeight();
        int right = 0;
        int bottom = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (Color.alpha(image.getPixel(x, y)) > 24) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 1);
                    bottom = Math.max(bottom, y + 1);
                }
        return right <= left || bottom <= top ? new Rect() : new Rect(left, top, right, bottom);
    }

    /**
     * Scales the content bounds so their longer side is fraction × size and centers them. For
     * example, 50x25 content at size 108 and fraction 0.5 gives scale 1.08, drawn 54x27 at
     * (27,40.5)-(81,67.5). Empty content yields a fully transparent bitmap.
     */
    public static Bitmap fit(Bitmap image, int size, float fraction) {
        Rect bounds = contentBounds(image);
        Bitmap fitted = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        if (bounds.isEmpty()) return fitted;
        float scale = fraction * size / Math.max(bounds.width(), bounds.height());
        float width = bounds.width() * scale;
        float height = bounds.height() * scale;
        new Canvas(fitted).drawBitmap(image, bounds, new RectF(
                (size - width) / 2, (size - height) / 2,
                (size + width) / 2, (size + height) / 2),
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return fitted;
    }

    public static Bitmap monochrome(Bitmap image, boolean fitted) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        int opaque = 0;
        for (int pixel : pixels) if (Color.alpha(pixel) > 24) opaque++;
        // More than 85% visible means a filled tile, so the shape is recovered by stripping its
        // border. If that fails there is no usable mask.
        if (opaque > pixels.length * .85f) {
            Bitmap mask = removeBorder(image);
            if (mask == null) return null;
            mask.getPixels(pixels, 0, width, 0, 0, width, height);
        }
        int present = 0;
        for (int i = 0; i < pixels.length; i++) {
            int alpha = Color.alpha(pixels[i]);
            if (alpha > 24) present++;
            // Every pixel becomes white with its own alpha, so the mask carries shape only.
            pixels[i] = Color.argb(alpha, 255, 255, 255);
        }
        // Returns null when under 0.2% of pixels are visible.
        if (present < pixels.length * .002f) return null;
        Bitmap mono = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mono.setPixels(pixels, 0, width, 0, 0, width, height);
        // When fitted, the mask is rescaled to a 64-pixel square with content at 82% of the side.
        return fitted ? fit(mono, 64, .82f) : mono;
    }
}
