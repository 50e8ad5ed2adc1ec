package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The diagonal swipe from a bottom corner square, as SystemUiHost.cornerInput feeds it. */
public class CornerGestureTest {
    private static final int DOWN = 0, UP = 1, MOVE = 2, POINTER_DOWN = 5;
    /** 1000 × 2000 display, 100 px squares, 200 px of diagonal travel. */
    private final CornerGesture.Area area = new CornerGesture.Area(1000, 2000, 100, 200, 400);
    private final CornerGesture gesture = new CornerGesture();
    private long down;

    private int event(int action, float x, float y, int pointers) {
        if (action == DOWN) down += 1000;
        return gesture.event(action, x, y, true, pointers, 0, 7, down, down + 10, area);
    }

    private int event(int action, float x, float y) {
        return event(action, x, y, 1);
    }

    @Test
    public void swipesFromEitherCornerStartReachAndRelease() {
        assertEquals(1, event(DOWN, 50, 1950));
        assertFalse(gesture.right());
        assertEquals(0, event(MOVE, 80, 1920));
        assertEquals(2, event(MOVE, 200, 1800));
        assertEquals(3, event(MOVE, 220, 1780));
        assertEquals(4, event(UP, 220, 1780));
        // The right corner swipes up and to the left.
        assertEquals(1, event(DOWN, 950, 1950));
        assertTrue(gesture.right());
        assertEquals(0, event(MOVE, 1000, 1800));
        assertEquals(2, event(MOVE, 800, 1800));
        assertEquals(4, event(UP, 800, 1800));
    }

    @Test
    public void shortSwipeSecondFingerAndOutsideTouchEndWithoutPick() {
        assertEquals(1, event(DOWN, 50, 1950));
        assertEquals(0, event(MOVE, 150, 1850));
        assertEquals(5, event(UP, 150, 1850));
        // A second finger ends the gesture; the rest of its stream is swallowed.
        assertEquals(1, event(DOWN, 50, 1950));
        assertEquals(5, event(POINTER_DOWN, 60, 1940, 2));
        assertEquals(0, event(MOVE, 250, 1750, 2));
        assertEquals(0, event(UP, 250, 1750));
        assertEquals(1, event(DOWN, 50, 1950));
        assertEquals(2, event(MOVE, 200, 1800));
        assertEquals(6, event(POINTER_DOWN, 200, 1800, 2));
        // Outside both squares the stream is not the gesture's.
        assertEquals(-1, event(DOWN, 500, 1950));
        assertEquals(-1, event(MOVE, 700, 1700));
        assertEquals(-1, event(DOWN, 50, 1500));
    }
}
