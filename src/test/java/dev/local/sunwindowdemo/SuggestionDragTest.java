package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import androidx.test.core.app.ApplicationProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A suggestion button dragged far enough is dismissed; a short drag puts it back. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionDragTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final WindowManager wm = context.getSystemService(WindowManager.class);
    private final SuggestionDrag drag = new SuggestionDrag(context, wm);
    private final ImageView button = new ImageView(context);
    private int dismissed;

    /** Drags the button from its centre straight down by the given pixels. */
    private void drag(int distance) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 50 + distance, 0));
        // While dragging, a copy follows the finger in its own window and the button is hidden.
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());
        assertEquals(0f, button.getAlpha(), 0f);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 50 + distance, 0));
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().isEmpty());
        assertEquals(1f, button.getAlpha(), 0f);
    }

    @Test
    public void dragPastDistanceDismissesShortDragDoesNot() {
        button.layout(0, 0, 100, 100);
        drag.attach(button, () -> dismissed++);
        drag(40);
        assertEquals(0, dismissed);
        drag(100);
        assertEquals(1, dismissed);
        assertFalse(button.isPressed());
    }
}
