package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import androidx.test.core.app.ApplicationProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** The small window's controls in SystemUI, driven by the engine's frames. */
@RunWith(RobolectricTestRunner.class)
public class WindowControlsTest {
    private final String token = Wire.token();
    private long sequence;

    @Test
    public void theResizeBarShowsAgainWhenItWasReleasedDuringATransition() throws Throwable {
        ModuleHost.run("com.android.systemui");
        frame(false);
        View bar = bar();
        assertEquals(View.VISIBLE, bar.getVisibility());

        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        frame(true);
        assertEquals(View.GONE, bar.getVisibility());
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        frame(false);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    /** Sends the engine's frame for a normal window as system_server does. */
    private void frame(boolean fullTransition) {
        Intent frame = new Intent(Wire.RESULT).putExtra("protocol", 16).putExtra("sequence", ++sequence)
                .putExtra("state", "active").putExtra("presented", true).putExtra("token", token)
                .putExtra("taskId", 7).putExtra("frame", "normal").putExtra("x", 20f).putExtra("y", 40f)
                .putExtra("width", 280f).putExtra("height", 340f)
                .putExtra("transitioning", fullTransition).putExtra("fullTransition", fullTransition);
        Launch.deliver(1000, frame);
    }

    private static View bar() {
        WindowManager wm = ApplicationProvider.getApplicationContext().getSystemService(WindowManager.class);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (String.valueOf(view.getContentDescription()).startsWith("小窗白条")) return view;
        throw new AssertionError("no resize bar");
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 160f, 390f, 0);
    }
}
