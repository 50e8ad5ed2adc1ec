/*
 * Pure arithmetic for resizing gestures: it turns pinch or drag movement into a scale, bounds that
 * scale, and classifies a release. Both release helpers return one of the strings mini, normal or
 * full. Layout enters only through fixed factors chosen by landscape and fillWidth.
 */
package dev.local.sunwindowdemo;

final class GestureMath {
    /** Classifies a release as mini, normal or full from width / start scaled by the layout's base. */
    static String release(float width, float start, boolean landscape, boolean fillWidth) {
        if (!Float.isFinite(width) || start <= 0) throw new IllegalArgumentException("scale");
        // Portrait in a tall area uses base .90 and limits .66 and 1; width 300 over start 400
        // gives .675, which is normal.
        float base = landscape ? (fillWidth ? .68f : .90f) : (fillWidth ? .90f : .75f);
        float relativeScale = width / start * base;
        float miniLimit = landscape != fillWidth ? .66f : .60f;
        float normalLimit = landscape != fillWidth ? 1f : .86f;
        return relativeScale <= miniLimit ? "mini"
                : relativeScale > normalLimit ? "full" : "normal";
    }

    /** Limits a requested scale to the range allowed for the current scale and layout. */
    static float clampScale(float requested, float current, boolean landscape, boolean fillWidth) {
        if (!Float.isFinite(requested) || !Float.isFinite(current) || current <= 0)
            throw new IllegalArgumentException("scale");
        float base = landscape ? (fillWidth ? .68f : .90f) : (fillWidth ? .90f : .75f);
        // The upper bound is current times .96 when landscape matches fillWidth, or 1.1 otherwise,
        // divided by base; the lower bound is .28, or current if smaller, and it wins over both.
        float source = current * (landscape == fillWidth ? .96f : 1.1f);
        float relativeScale = source / base;
        float minimum = Math.min(.28f, current);
        return Math.max(minimum, Math.min(Math.max(minimum, relativeScale), requested));
    }

    static String horizontalRelease(float offset, float bodyWidth) {
        if (!Float.isFinite(offset) || !Float.isFinite(bodyWidth) || bodyWidth <= 0)
            throw new IllegalArgumentException("distance");
        // A swipe of at least one body width to the right is full, and one to the left is mini.
        return offset >= bodyWidth ? "full"
                : offset <= -bodyWidth ? "mini" : "normal";
    }

    /** Scales by up to 10% with the horizontal offset, capped at the larger of both scales. */
    static float horizontalScale(float base, float offset, float bodyWidth, float baseScale) {
        if (!Float.isFinite(base) || base <= 0 || !Float.isFinite(baseScale) || baseScale <= 0)
            throw new IllegalArgumentException("scale");
        // Called only for its argument checks; its result is discarded.
        horizontalRelease(offset, bodyWidth);
        float ratio = Math.max(-1f, Math.min(1f, offset / bodyWidth));
        // For base .5 and an offset of half the body width, .5 * 1.05 = .525, which is then capped
        // at max(base, baseScale).
        return Math.min(Math.max(base, baseScale), base * (1f + ratio * .10f));
    }

    static float dragScale(float start, float movement, int smallerDimension) {
        if (smallerDimension <= 0) throw new IllegalArgumentException("axis");
        // Moving across half the smaller dimension adds 1.0 to the scale, and the result never
        // drops below .28.
        return Math.max(.28f, start + 2f * movement / smallerDimension);
    }
}
