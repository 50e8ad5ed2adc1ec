package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.InputEvent;
import android.view.KeyEvent;
import androidx.test.core.app.ApplicationProvider;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;

/** OTP_INPUT as Wire.inputDigits sends it: digits typed one by one, then a reply code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SuggestionInputTest.Keys.class)
public class SuggestionInputTest {
    /** Records the digits of the key presses that reach the input system. */
    @Implements(InputManager.class)
    public static class Keys extends ShadowInputManager {
        static final StringBuilder typed = new StringBuilder();

        @Implementation
        @Override
        protected boolean injectInputEvent(InputEvent event, int mode) {
            KeyEvent key = (KeyEvent) event;
            if (key.getAction() == KeyEvent.ACTION_DOWN) typed.append(key.getKeyCode() - KeyEvent.KEYCODE_0);
            return true;
        }
    }

    private Object focused = new Object();
    private int reply = -1;

    private void start(String digits) throws Exception {
        Keys.typed.setLength(0);
        SuggestionInput input = new SuggestionInput(null, ApplicationProvider.getApplicationContext(),
                null, null, new Handler(Looper.getMainLooper())) {
            // The focused window with the input method shown; SuggestionInput reads it from the
            // window manager.
            @Override Object target() { return focused; }
        };
        input.start(new Intent().putExtra("digits", digits).putExtra("delay", 100)
                .putExtra("inputReply", new ResultReceiver(null) {
                    @Override protected void onReceiveResult(int code, Bundle data) { reply = code; }
                }));
    }

    @Test
    public void typesDigitsInOrderAndRepliesOneOrZeroWhenStopped() throws Exception {
        start("4071");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", Keys.typed.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("4071", Keys.typed.toString());
        assertEquals(1, reply);
        // Focus moving to another window stops the run part-way.
        start("4071");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        focused = new Object();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("40", Keys.typed.toString());
        assertEquals(0, reply);
    }
}
