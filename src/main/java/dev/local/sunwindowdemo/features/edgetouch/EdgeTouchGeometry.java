/*
 * Computes the screen-edge strips that should swallow touches and returns them as a flat int array
 * of left, top, right, bottom quadruples in pixels. A vertical band is fitted inside the area
 * between the top and bottom insets, sized by heightPercent and slid by positionPercent. One strip
 * is placed on each enabled edge, and append then cuts each strip vertically around any protected
 * rectangles that overlap its column. Invalid input yields an empty array rather than an
 * exception.
 */
package dev.local.sunwindowdemo.features.edgetouch;

import java.util.ArrayList;

public final class EdgeTouchGeometry {
    private EdgeTouchGeometry() {
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int[] build(
            int width,
            int height,
            int topInset,
            int bottomInset,
            float density,
            boolean left,
            boolean right,
            int leftWidthDp,
            int rightWidthDp,
            int heightPercent,
            int positionPercent,
            int[] protectedRects
    ) {
        // width below 5 would make width / 5 zero and leave the strip-width clamp with no valid
        // range. height below 2 leaves no room for topInset + 1. protectedRects must hold whole
        // quadruples, at most 16 rects.
        if (
                width < 5 ||
                height < 2 ||
                !Float.isFinite(density) ||
                density <= 0 ||
                protectedRects == null ||
                protectedRects.length % 4 != 0 ||
                protectedRects.length > 64
        ) {
            return new int[0];
        }
        topInset = clamp(topInset, 0, height - 1);
        // safeBottom is forced at least one pixel below top, so available is never zero even when
        // the two insets overlap.
        int safeBottom = clamp(height - Math.max(0, bottomInset), topInset + 1, height);
        int available = safeBottom - topInset;
        // For example, height 2000 with insets 100 and 100 gives available 1800. heightPercent 80
        // gives active 1440, and positionPercent 50 puts top at 100 + round(360 × 0.5) = 280, so
        // the band is [280, 1720).
        int active = Math.max(
                1,
                Math.round(available * clamp(heightPercent, 20, 100) / 100f)
        );
        int top = topInset +
                Math.round((available - active) * clamp(positionPercent, 0, 100) / 100f);
        ArrayList<Integer> result = new ArrayList<>();
        if (left) {
            // The dp width is clamped to 1..48, scaled by density, then capped at a fifth of the
            // width. 8 dp at density 2.75 gives 22 px.
            int widthPx = clamp(Math.round(clamp(leftWidthDp, 1, 48) * density), 1, width / 5);
            append(result, 0, widthPx, top, top + active, protectedRects);
        }
        if (right) {
            int widthPx = clamp(Math.round(clamp(rightWidthDp, 1, 48) * density), 1, width / 5);
            // The right strip ends at width, so it starts widthPx pixels in from the right edge.
            append(result, width - widthPx, width, top, top + active, protectedRects);
        }
        int[] output = new int[result.size()];
        for (int index = 0; index < output.length; index++) output[index] = result.get(index);
        return output;
    }

    // Splits the vertical span [top, bottom) around every protected rect that overlaps the column.
    private static void append(
            ArrayList<Integer> output,
            int left,
            int right,
            int top,
            int bottom,
            int[] protectedRects
    ) {
        ArrayList<int[]> parts = new ArrayList<>();
        parts.add(new int[]{top, bottom});
        for (int index = 0; index < protectedRects.length; index += 4) {
            // A rect is skipped when it lies entirely right or left of the column or has zero or
            // negative width or height.
            if (
                    protectedRects[index] >= right ||
                    protectedRects[index + 2] <= left ||
                    protectedRects[index] >= protectedRects[index + 2] ||
                    protectedRects[index + 1] >= protectedRects[index + 3]
            ) continue;
            ArrayList<int[]> next = new ArrayList<>();
            for (int[] part : parts) {
                int cutTop = Math.max(part[0], protectedRects[index + 1]);
                int cutBottom = Math.min(part[1], protectedRects[index + 3]);
                if (cutTop >= cutBottom) {
                    next.add(part);
                    continue;
                }
                // For example, part [280, 1720) cut by a protected rect spanning 500..600 becomes
                // [280, 500) and [600, 1720). A rect covering the whole part removes it, so a side
                // can emit nothing.
                if (part[0] < cutTop) next.add(new int[]{part[0], cutTop});
                if (cutBottom < part[1]) next.add(new int[]{cutBottom, part[1]});
            }
            parts = next;
        }
        // Each surviving part is written as left, top, right, bottom, the same layout build
        // returns.
        for (int[] part : parts) {
            output.add(left);
            output.add(part[0]);
            output.add(right);
            output.add(part[1]);
        }
    }
}
