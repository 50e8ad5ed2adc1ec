package dev.local.sunwindowdemo;

final class BackSwipe {
    /**
     * Return the finger travel needed to cross the back threshold.
     *
     * @param width current display width in pixels
     * @param height current display height in pixels
     * @return finger travel required to cross the threshold
     */
    static float threshold(int width, int height) {
        // A display size that is zero or negative is rejected rather than producing a zero
        // threshold.
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("display");
        // Landscape needs 28% of the width, portrait half of it. For example, 1080x2400 needs
        // 540px.
        return width * (width > height ? .28f : .5f);
    }

    /** True once progress has reached the threshold, or is within insetPx of it when going back to overview. */
    static boolean armed(float progress, float btoThreshold, boolean backToOverview, float insetPx) {
        // Any non-finite input or a negative inset disarms the check. Going back to overview
        // lowers the threshold by insetPx, but never below 1.
        return finitePositive(btoThreshold) && finite(insetPx) && insetPx >= 0 && finite(progress)
                && progress >= (backToOverview ? Math.max(1f, btoThreshold - insetPx) : btoThreshold);
    }

    private static boolean finite(float v) {
        return Float.isFinite(v);
    }

    private static boolean finitePositive(float v) {
        return finite(v) && v > 0;
    }
}
