/*
 * Decides which touch streams to swallow. update validates up to two edge rectangles and two hot
 * zones and publishes them, with a liveness check, as one volatile State, and disable clears it.
 * event claims a stream on a down inside any target. It then claims each later event with the same
 * display, device and down time until up or cancel. Only state is volatile; owned, device and down
 * are plain fields written by event alone.
 */
package dev.local.sunwindowdemo;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

public final class GestureGate {
    static final class State {
        final int[] rects;
        final BooleanSupplier alive;

        State(int[] rects, BooleanSupplier alive) {
            // The clone keeps later writes to the caller's array out of the gate.
            this.rects = rects.clone();
            this.alive = alive;
        }
    }

    private volatile State state;
    private boolean owned;
    private int device;
    private long down;

    public boolean update(int width, int height, int[] rects, BooleanSupplier alive) {
        return update(width, height, rects, new int[0], alive);
    }

    public boolean update(int width, int height, int[] rects, int[] hotzones, BooleanSupplier alive) {
        // State is cleared first, so any rejected update leaves the gate disabled instead of
        // keeping the old targets.
        state = null;
        // Each array holds left, top, right, bottom quadruples, and at least one must be
        // non-empty.
        if (width <= 0 || height <= 0 || rects == null || hotzones == null
                || rects.length == 0 && hotzones.length == 0 || rects.length > 8 || rects.length % 4 != 0 || alive == null) return false;
        for (int index = 0; index < rects.length; index += 4) {
            int left = rects[index], top = rects[index + 1], right = rects[index + 2], bottom = rects[index + 3];
            // Edge rectangles must reach the bottom, touch the left or right edge, and span at
            // most a quarter of each dimension, using integer division.
            if (left < 0 || top < 0 || right > width || bottom != height
                    || left >= right || top >= bottom || right - left > width / 4 || bottom - top > height / 4
                    || left != 0 && right != width) return false;
        }
        if (hotzones.length > 8 || hotzones.length % 4 != 0) return false;
        for (int index = 0; index < hotzones.length; index += 4) {
            int left = hotzones[index], top = hotzones[index + 1], right = hotzones[index + 2], bottom = hotzones[index + 3];
            // Hot zones may sit anywhere in bounds but span at most half of each dimension.
            if (left < 0 || top < 0 || right > width || bottom > height
                    || left >= right || top >= bottom || right - left > width / 2 || bottom - top > height / 2) return false;
        }
        // Both kinds are merged into one array that event scans in order.
        int[] hotTargets = Arrays.copyOf(rects, rects.length + hotzones.length);
        System.arraycopy(hotzones, 0, hotTargets, rects.length, hotzones.length);
        state = new State(hotTargets, alive);
        return true;
    }

    public void disable() { state = null; }

    public boolean event(int action, float x, float y, boolean touch, int display, int input, long time) {
        if (action == 0) {
            // A down that is not a touch, is on another display, or comes from another device
            // while a stream is owned is ignored and leaves the claim alone; any other down first
            // drops the previous claim.
            if (!touch || display != 0 || owned && input != device) return false;
            owned = false;
            State current = state;
            if (current == null) return false;
            // A liveness check that returns false or throws ignores the down.
            try { if (!current.alive.getAsBoolean()) return false; }
            catch (RuntimeException reference) { return false; }
            for (int index = 0; index < current.rects.length; index += 4) {
                // Right and bottom edges are exclusive.
                if (x >= current.rects[index] && y >= current.rects[index + 1]
                        && x < current.rects[index + 2] && y < current.rects[index + 3]) {
                    owned = true;
                    device = input;
                    down = time;
                    return true;
                }
            }
            return false;
        }
        // Later events count only for the claimed device and down time; actions 1 and 3, up and
        // cancel in MotionEvent terms, are still claimed but end the claim.
        if (!owned || display != 0 || input != device || time != down) return false;
        if (action == 1 || action == 3) owned = false;
        return true;
    }
}
