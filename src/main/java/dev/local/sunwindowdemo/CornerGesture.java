package dev.local.sunwindowdemo;

/**
 * Recognises the diagonal swipe up and inward from one of the two bottom corner squares. It owns
 * a touch stream from a one-finger down inside a square until that stream's up or cancel, and
 * reports each event as a code for SystemUiHost: -1 not ours, 0 consumed without UI, 1 start,
 * 2 first target reached, 3 move, 4 release with a pick, 5 end before the threshold, 6 end after it
 * without a release.
 */
final class CornerGesture {
    /**
     * Display size, corner square side, diagonal travel needed, and how long a finger may rest
     * before the threshold. Value equality lets the UI tell whether the area changed mid-gesture.
     */
    record Area(int width, int height, int heatPx, int distancePx, int longPressTimeoutMs) {}

    private static final int IDLE = 0, TRACKING = 1, ACTIVE = 2, DONE = 3;

    private int state = IDLE;
    private boolean right;
    private float startX, startY;
    private int device;
    private long down;
    private Area area;

    synchronized int event(int action, float x, float y, boolean finger, int pointerCount,
                           int display, int deviceId, long downTime, long eventTime, Area area) {
        if (action == 0) {
            // A new down always starts over; the old stream is over for the input system too.
            state = IDLE;
            if (area == null || !finger || pointerCount != 1 || display != 0
                    || area.width() <= 0 || area.height() <= 0 || area.heatPx() <= 0) return -1;
            // The squares sit at the bottom left and bottom right, heatPx on each side; right and
            // bottom bounds are exclusive like GestureGate's.
            boolean bottom = y >= area.height() - area.heatPx() && y < area.height();
            boolean left = x >= 0 && x < area.heatPx();
            boolean right = x >= area.width() - area.heatPx() && x < area.width();
            if (!bottom || !left && !right) return -1;
            this.right = right && !left;
            this.area = area;
            startX = x;
            startY = y;
            device = deviceId;
            down = downTime;
            state = TRACKING;
            return 1;
        }
        // Only later events of the owned stream count.
        if (state == IDLE || display != 0 || deviceId != device || downTime != down) return -1;
        boolean ends = action == 1 || action == 3;
        if (state == DONE) {
            // The stream was already ended; its rest is swallowed so edge back never sees half of it.
            if (ends) state = IDLE;
            return 0;
        }
        boolean active = state == ACTIVE;
        // A second finger, a changed area or a cancel ends the gesture without a pick. A stream
        // that has ended early stays owned until its up.
        if (action == 3 || pointerCount != 1 || !this.area.equals(area)) {
            state = ends ? IDLE : DONE;
            return active ? 6 : 5;
        }
        if (active) {
            if (action == 1) {
                state = IDLE;
                return 4;
            }
            return 3;
        }
        if (action == 1) {
            state = IDLE;
            return 5;
        }
        // The right corner swipes up and left, so its horizontal travel is mirrored.
        if (Rules.triggered(x - startX, y - startY, right, this.area.distancePx())) {
            state = ACTIVE;
            return 2;
        }
        // A finger that rests past the long-press timeout belongs to the app below, not to the
        // corner.
        if (eventTime - down > this.area.longPressTimeoutMs()) {
            state = DONE;
            return 5;
        }
        return 0;
    }

    /** Drops the current gesture; the rest of its stream is swallowed without UI. */
    synchronized void abandon() {
        if (state != IDLE) state = DONE;
    }

    /** True when the current or last gesture started in the right corner. */
    synchronized boolean right() {
        return right;
    }
}
