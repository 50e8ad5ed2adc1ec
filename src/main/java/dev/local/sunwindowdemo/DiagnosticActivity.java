/*
 * Runs a diagnostic page that asks a backend, through Wire messages, to put this task into a small
 * window, then shows whether touch, multi-touch, canvas orientation and keyboard input still reach
 * the app correctly. onCreate checks the launch token, builds the page and wires buttons that send
 * START, CANVAS and RESTORE. onBackendResult closes the task once the backend reports idle after a
 * leave request. TouchPad records which of five target dots were hit and, like the IME inset
 * listener and the pad's layout listener, passes its readings to updateMetrics. updateMetrics
 * prints them under the app's current configuration and window bounds.
 */
package dev.local.sunwindowdemo;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.Arrays;
import java.util.Locale;

public final class DiagnosticActivity extends DemoActivity {
    private TextView metrics;
    private TouchPad testPad;
    /**
     * Identifier carried by the launching Intent; it is checked once in onCreate and sent with
     * every START and CANVAS message.
     */
    private String token;
    /**
     * Set when the user asks to close the page, so that onBackendResult finishes on the next idle
     * report whatever event that report carries.
     */
    private boolean leaving;
    /**
     * Logical canvas orientation last sent through CANVAS; it survives recreation through the
     * saved Bundle and is reset to portrait whenever a new test starts.
     */
    private boolean landscape;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        token = getIntent().getIdentifier();
        // Without a valid token nothing else is set up: liveDiagnostic is not claimed and no views
        // or listeners are created.
        if (!Wire.validToken(token)) { finish(); return; }
        // Publishes this task id for other code; onDestroy clears it again.
        TaskTools.liveDiagnostic = getTaskId();
        landscape = saved != null && saved.getBoolean("landscape");
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                    // With an unusable backend there is no window to restore, so the task is
                    // removed at once; otherwise leaving is set first so the idle reply that
                    // follows RESTORE finishes the page.
                    if (!backendCompatible) finishAndRemoveTask();
                    else { leaving = true; Wire.send(this, "RESTORE"); }
                });

        text("小窗触摸与键盘诊断", 21);
        button("开始本页小窗测试", () -> {
            // Both the backend and the host must be ready before START; otherwise the user only
            // gets a toast and nothing is sent.
            if (!backendCompatible || !hostConnected) {
                Toast.makeText(this, "请先连接系统后端与 SystemUI 宿主", Toast.LENGTH_LONG).show();
                return;
            }
            // A new run starts in portrait and clears old hits, so results from an earlier session
            // don't carry over.
            landscape = false;
            padReset();
            Wire.send(this, "START", "dev.nativecomplements.module", getTaskId(), token, false);
        });
        text("缩小后点击四角和中心圆点，观察是否分别变绿；再试双指、横屏和输入框。", 13);
        metrics = text("等待尺寸与输入数据", 12);
        TouchPad pad = new TouchPad();
        body.addView(pad, new LinearLayout.LayoutParams(-1, dp(185)));
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("点这里弹出键盘并输入文字");
        body.addView(input, new LinearLayout.LayoutParams(-1, dp(52)));
        input.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets ime = insets.getInsets(WindowInsets.Type.ime());
            // Reports whether the keyboard is shown and how many pixels it covers at the bottom;
            // the insets are returned unchanged so normal handling continues.
            updateMetrics("IME=" + insets.isVisible(WindowInsets.Type.ime()) + " bottom=" + ime.bottom);
            return insets;
        });
        button("切换应用逻辑画布：竖屏 / 横屏", () -> {
            // Flips the stored value before sending it, so each press alternates between portrait
            // and landscape.
            landscape = !landscape;
            Wire.send(this, "CANVAS", "dev.nativecomplements.module", getTaskId(), token, landscape);
        });
        button("收起键盘并恢复原窗口", () -> {
            // Unlike the close button, this does not set leaving, so the idle reply after RESTORE
            // leaves the page open for another run.
            getSystemService(InputMethodManager.class)
                    .hideSoftInputFromWindow(input.getWindowToken(), 0);
            Wire.send(this, "RESTORE");
        });
        button("关闭本页小窗并清理后台卡片", () -> {
            leaving = true;
            if (backendCompatible) Wire.send(this, "RESTORE");
            else finishAndRemoveTask();
        });
        status = text("先点击开始；预检未通过会显示具体原因。", 12);
        status.setTextIsSelectable(true);
        // Prints the pad's pixel size after every layout, which shows how shrinking or rotating
        // the window resized the test area.
        pad.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) ->
                updateMetrics("测试区=" + (r - l) + "×" + (b - t)));
    }

    private void updateMetrics(String touch) {
        // Always prefixes the given line with the app's configuration size in dp and the current
        // window bounds, so each touch or inset reading is shown next to the geometry it was
        // measured in. The null check covers the case where onCreate returned before the metrics
        // view was created.
        if (metrics != null) metrics.setText("应用配置="
                + getResources().getConfiguration().screenWidthDp + "×"
                + getResources().getConfiguration().screenHeightDp + " dp；窗口="
                + getWindowManager().getCurrentWindowMetrics().getBounds().toShortString()
                + "\n" + touch);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // Stored so a recreated activity keeps the canvas orientation it last requested.
        out.putBoolean("landscape", landscape);
        super.onSaveInstanceState(out);
    }

    @Override void onBackendResult(Intent data) {
        // Finishes only when the backend is idle and either this page asked to leave or a
        // SLOT_CLOSED event names this task. The -1 default keeps a missing extra from matching.
        if ("idle".equals(data.getStringExtra("state"))
                && (leaving || ("SLOT_CLOSED".equals(data.getStringExtra("event"))
                && data.getIntExtra("endedTaskId", -1) == getTaskId()))) finishAndRemoveTask();
    }

    /**
     * Clears all five hit flags and redraws; testPad stays null until a TouchPad has been built.
     */
    private void padReset() {
        if (testPad != null) {
            Arrays.fill(testPad.hit, false);
            testPad.invalidate();
        }
    }

    /**
     * Dot positions come from the pad's width and height, so any configuration change moves them
     * and the old hits are cleared.
     */
    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        padReset();
    }

    @Override public void onDestroy() {
        // Clears the shared marker only if it still names this task, so a newer diagnostic task
        // that has replaced it is left alone.
        if (TaskTools.liveDiagnostic == getTaskId()) TaskTools.liveDiagnostic = -1;
        super.onDestroy();
    }

    /**
     * Dark rounded pad with five numbered dots that turn green once a pointer lands near them and
     * stay green until padReset.
     */
    private final class TouchPad extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Index 0 is top-left, 1 top-right, 2 bottom-left, 3 bottom-right and 4 the center.
         */
        private final boolean[] hit = new boolean[5];

        TouchPad() {
            super(DiagnosticActivity.this);
            testPad = this;
            setContentDescription("触摸测试区：四角和中心共五个圆点");
        }

        private float x(int index) {
            if (index == 4) return getWidth() / 2f;
            // Even indices sit 30 dp from the left edge and odd ones 30 dp from the right; with
            // dp(30)=30 on a 300 px pad that gives 30 and 270, and 150 for the center.
            return index % 2 == 0 ? dp(30) : getWidth() - dp(30);
        }

        private float y(int index) {
            if (index == 4) return getHeight() / 2f;
            // Indices 0 and 1 sit 30 dp below the top, 2 and 3 sit 30 dp above the bottom, and 4
            // sits at half height.
            return index < 2 ? dp(30) : getHeight() - dp(30);
        }

        @Override protected void onDraw(Canvas canvas) {
            paint.setColor(0xff263238);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(),
                    dp(14), dp(14), paint);
            for (int i = 0; i < 5; i++) {
                paint.setColor(hit[i] ? 0xff66bb6a : 0xff90caf9);
                canvas.drawCircle(x(i), y(i), dp(22), paint);
                paint.setColor(0xff102027);
                paint.setTextSize(dp(16));
                paint.setTextAlign(Paint.Align.CENTER);
                // Shifting the baseline down by 6 dp centers the 16 dp digit roughly on the dot.
                canvas.drawText(String.valueOf(i + 1), x(i),
                        y(i) + dp(6), paint);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Keeps a scrolling parent from taking the gesture, so drags and two-finger touches
            // stay on the pad until the gesture ends.
            getParent().requestDisallowInterceptTouchEvent(true);
            StringBuilder data = new StringBuilder("action=")
                    .append(event.getActionMasked())
                    .append(" pointers=").append(event.getPointerCount());
            for (int p = 0; p < event.getPointerCount(); p++) {
                float px = event.getX(p);
                float py = event.getY(p);
                for (int i = 0; i < 5; i++) {
                    // The hit radius of 26 dp is wider than the 22 dp drawn dot, so a touch just
                    // outside the dot edge still counts; every pointer is checked, so one
                    // two-finger event can mark two dots.
                    if (Math.hypot(px - x(i), py - y(i)) < dp(26)) hit[i] = true;
                }
                data.append(String.format(Locale.ROOT,
                                "\n#%d local=(%.1f,%.1f) raw=(%.1f,%.1f)",
                                event.getPointerId(p), px, py,
                                event.getRawX(p), event.getRawY(p)));
            }
            updateMetrics(data.toString());
            invalidate();
            // Parent interception is allowed again only on the final up or on cancel, not when a
            // single extra pointer lifts.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                performClick();
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                getParent().requestDisallowInterceptTouchEvent(false);
            return true;
        }

        /**
         * Reports the click as handled; onTouchEvent calls it on each final finger lift.
         */
        @Override public boolean performClick() {
            super.performClick();
            return true;
        }
    }
}
