package dev.local.sunwindowdemo;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.lang.reflect.Method;

/**
 * Runs in system_server for the OTP_INPUT command: types a code into the focused window one digit
 * at a time, as key presses injected through InputManager. The run stops when the focused window
 * changes or the input method is no longer shown. inputReply gets 1 when every digit was typed and
 * 0 when the run stopped. All run state is touched on the engine handler only. Not final, so
 * target and type can be replaced where no window manager exists.
 */
class SuggestionInput {
    private final FrameworkAccess frameworkAccess;
    private final Object root;
    private final Object lock;
    private final Handler handler;
    private final InputManager input;
    private final Method inject;
    private Run running;

    SuggestionInput(FrameworkAccess frameworkAccess, Context context, Object root, Object lock,
                    Handler handler) throws Exception {
        this.frameworkAccess = frameworkAccess;
        this.root = root;
        this.lock = lock;
        this.handler = handler;
        input = context.getSystemService(InputManager.class);
        // Resolved here, so a platform without it fails at construction and OTP_INPUT answers 0.
        inject = InputManager.class.getDeclaredMethod(
                "injectInputEvent", InputEvent.class, int.class);
        inject.setAccessible(true);
    }

    void start(Intent intent) {
        ResultReceiver reply = intent.getParcelableExtra("inputReply", ResultReceiver.class);
        String digits = intent.getStringExtra("digits");
        int delay = intent.getIntExtra("delay", 100);
        handler.post(() -> {
            // A newer request ends the one still typing.
            if (running != null) running.finish(false);
            Run run = new Run(digits, delay, reply);
            running = run;
            if (digits == null || !digits.matches("[0-9]+")) run.finish(false);
            else run.step();
        });
    }

    /**
     * The focused window of the default display while the input method is shown on it, else
     * null.
     */
    Object target() throws Exception {
        synchronized (lock) {
            Object display = frameworkAccess.call(root, "getDefaultDisplay");
            Object ime = frameworkAccess.call(display, "getImeWindow");
            if (ime == null || !frameworkAccess.bool(ime, "isVisible")) return null;
            return frameworkAccess.field(display, "mCurrentFocus");
        }
    }

    /**
     * Presses and releases the key of one digit; true only if both events were accepted.
     */
    boolean type(char digit) throws Exception {
        int code = KeyEvent.KEYCODE_0 + (digit - '0');
        long now = SystemClock.uptimeMillis();
        boolean down = (boolean) inject.invoke(input, new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
                code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD), 0);
        boolean up = (boolean) inject.invoke(input, new KeyEvent(now, now, KeyEvent.ACTION_UP,
                code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD), 0);
        return down && up;
    }

    private final class Run implements Runnable {
        private final String digits;
        private final int delay;
        private final ResultReceiver reply;
        private Object window;
        private int next;
        private boolean done;

        Run(String digits, int delay, ResultReceiver reply) {
            this.digits = digits;
            this.delay = delay;
            this.reply = reply;
        }

        @Override public void run() { step(); }

        /**
         * Types the next digit into the window that had focus at the first one, then waits delay
         * ms for the one after.
         */
        void step() {
            if (done) return;
            try {
                Object current = target();
                if (window == null) window = current;
                if (current == null || current != window || !type(digits.charAt(next))) {
                    finish(false);
                    return;
                }
            } catch (Exception failure) {
                finish(false);
                return;
            }
            if (++next == digits.length()) finish(true);
            else handler.postDelayed(this, delay);
        }

        void finish(boolean typed) {
            if (done) return;
            done = true;
            handler.removeCallbacks(this);
            if (running == this) running = null;
            if (reply != null) reply.send(typed ? 1 : 0, null);
        }
    }
}
