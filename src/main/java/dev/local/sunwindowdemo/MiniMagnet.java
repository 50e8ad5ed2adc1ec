/*
 * Tracks whether a touch point has latched onto a circle around a rectangle's center, and eases a
 * 0..1 phase toward 1 while latched and toward 0 otherwise. Callers pass the point to target, step
 * time with advance, then read progress (a smoothstep of phase) and map it through scaleFactor and
 * alphaFactor.
 */
package dev.local.sunwindowdemo;

final class MiniMagnet {
    private static final float DURATION_NANOS = 120_000_000f;

    private boolean latched;
    private float phase;

    void target(int left, int top, int right, int bottom, float x, float y) {
        // Once latched, the radius grows from 1.5 to 2 times half the shorter side, so a point
        // near the edge does not flicker in and out.
        latched = contains(left, top, right, bottom, x, y, latched ? 2f : 1.5f);
    }

    boolean latched() {
        return latched;
    }

    boolean animating() {
        return phase != (latched ? 1f : 0f);
    }

    void advance(long frameNanos) {
        // Negative frame times count as zero; a 60 ms frame moves phase by 0.5.
        float delta = Math.max(0, frameNanos) / DURATION_NANOS;
        phase = latched ? Math.min(1f, phase + delta) : Math.max(0f, phase - delta);
    }

    float progress() {
        return phase * phase * (3f - 2f * phase);
    }

    void reset() {
        latched = false;
        phase = 0f;
    }

    static float scaleFactor(float progress) {
        return 1f - (clamp(progress) * 0.65f);
    }

    static float alphaFactor(float progress) {
        return 1f - (clamp(progress) * 0.75f);
    }

    private static float clamp(float value) {
        return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0f;
    }

    // Point lies within a circle around the rect's center, radius = half the shorter side * touchFactor.
    static boolean contains(
            int left, int top, int right, int bottom, float x, float y, float touchFactor) {
        if (right <= left || bottom <= top || !Float.isFinite(x) || !Float.isFinite(y)) {
            return false;
        }
        int width = right - left;
        int height = bottom - top;
        float detached = (Math.min(width, height) * 0.5f) * touchFactor;
        float x0 = left + (width / 2f);
        float y0 = top + (height / 2f);
        float dx = x - x0;
        float dy = y - y0;
        return dx * dx + dy * dy <= detached * detached;
    }
}
