/*
 * Pure helpers that turn an animation progress or a display density into drawing values: handle
 * and dim levels, a scaled-in placement with its alpha, bar dimensions, a corner radius, and a
 * linear blend between two placements. Non-finite progress or non-positive density throws
 * IllegalArgumentException, and progress is clamped to 0..1 before use.
 */
package dev.local.sunwindowdemo;

final class MotionStyle {
    record Decoration(float handle, float dim) {}

    record Visibility(Geometry.Placement placement, float alpha) {}

    record Bar(float length, float thickness, float margin) {}

    static Decoration entryDecoration(float progress, boolean dragging) {
        if (!Float.isFinite(progress)) {
            throw new IllegalArgumentException("decoration progress");
        }
        // While dragging, the handle ramps over progress 0.25 to 0.75 and dim reaches 1 at 0.625;
        // otherwise the handle ramps from 0.65 to 1 and dim follows progress. At progress 0.5
        // while dragging, handle is smooth(0.5) = 0.5.
        return new Decoration(
                smooth((progress - (dragging ? 0.25f : 0.65f)) / (dragging ? 0.50f : 0.35f)),
                smooth(progress / (dragging ? 0.625f : 1f)));
    }

    private static float smooth(float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        return clamped * clamped * (3f - (2f * clamped));
    }

    static Visibility visibility(Geometry.Placement start, float progress) {
        if (start == null || !Float.isFinite(progress)) {
            throw new IllegalArgumentException("visibility");
        }
        float value = Math.max(0f, Math.min(1f, progress));
        float scale = start.scale() * (0.94f + (0.06f * value));
        // Scale grows from 94% to 100% of the start scale, and x and y shift by half the lost size
        // so the center stays put: width 200, scale 1 and progress 0 give scale 0.94 and x + 6.
        return new Visibility(
                new Geometry.Placement(
                        start.width(),
                        start.height(),
                        scale,
                        start.x() + start.width() * (start.scale() - scale) / 2f,
                        start.y() + start.height() * (start.scale() - scale) / 2f),
                value);
    }

    static Bar bar(float density) {
        if (!Float.isFinite(density) || density <= 0f) {
            throw new IllegalArgumentException("scale");
        }
        return new Bar(114f * density, 4.8f * density, density * 16f);
    }

    static float radius(float width, float density) {
        if (!Float.isFinite(width) || !Float.isFinite(density) || width <= 0f || density <= 0f) {
            throw new IllegalArgumentException("scale");
        }
        // Width per density unit is capped at 1, so the radius never exceeds 24.
        return Math.min(1f, width / density) * 24f;
    }

    static Geometry.Placement interpolate(
            Geometry.Placement first, Geometry.Placement second, float progress) {
        if (!Float.isFinite(progress)) {
            throw new IllegalArgumentException("progress");
        }
        float value = Math.max(0f, Math.min(1f, progress));
        // Width and height are taken from second without blending; only scale, x and y move.
        return new Geometry.Placement(
                second.width(),
                second.height(),
                first.scale() + (second.scale() - first.scale()) * value,
                first.x() + (second.x() - first.x()) * value,
                first.y() + (second.y() - first.y()) * value);
    }
}
