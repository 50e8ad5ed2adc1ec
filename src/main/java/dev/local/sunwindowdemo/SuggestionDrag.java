package dev.local.sunwindowdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Lets a suggestion button be dragged out of its bar. The suggestion window only wraps its buttons,
 * so while dragging, a copy of the button follows the finger in its own untouchable overlay and the
 * original is hidden. Released at least DISMISS_DP from where it was picked up, the button is
 * dismissed; a shorter drag puts it back. Until the touch slop is passed the button clicks as
 * usual. All calls run on the main thread.
 */
final class SuggestionDrag {
    private static final int DISMISS_DP = 72;

    private final Context context;
    private final WindowManager wm;
    private final int slop;
    private View button;
    private ImageView ghost;
    private WindowManager.LayoutParams params;
    private float downX, downY;
    private int offsetX, offsetY;

    SuggestionDrag(Context windowContext, WindowManager windowManager) {
        context = windowContext;
        wm = windowManager;
        slop = ViewConfiguration.get(windowContext).getScaledTouchSlop();
    }

    void attach(View target, Runnable onDismissed) {
        target.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    return false;
                }
                case MotionEvent.ACTION_MOVE -> {
                    if (button == null) {
                        if (Math.hypot(event.getRawX() - downX, event.getRawY() - downY) < slop
                                || !start(view, event)) return false;
                    }
                    if (button != view) return false;
                    move(event);
                    return true;
                }
                case MotionEvent.ACTION_UP -> {
                    if (button != view) return false;
                    boolean far = Math.hypot(event.getRawX() - downX, event.getRawY() - downY)
                            >= DISMISS_DP * context.getResources().getDisplayMetrics().density;
                    cancel();
                    if (far) {
                        view.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
                        onDismissed.run();
                    }
                    return true;
                }
                case MotionEvent.ACTION_CANCEL -> {
                    if (button != view) return false;
                    cancel();
                    return true;
                }
                default -> {
                    return button == view;
                }
            }
        });
    }

    /** Removes the copy and shows the original again; safe to call with no drag running. */
    void cancel() {
        View dragged = button;
        ImageView copy = ghost;
        button = null;
        ghost = null;
        params = null;
        if (dragged != null) dragged.setAlpha(1f);
        if (copy != null) {
            try { wm.removeViewImmediate(copy); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * The button's press and pending click are cancelled by a synthetic cancel, so lifting the
     * finger after a drag never clicks.
     */
    private boolean start(View view, MotionEvent event) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return false;
        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(image));
        ImageView copy = new ImageView(context);
        copy.setImageBitmap(image);
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        offsetX = Math.round(downX) - xy[0];
        offsetY = Math.round(downY) - xy[1];
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(view.getWidth(), view.getHeight(),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.LEFT;
        p.x = xy[0];
        p.y = xy[1];
        p.setFitInsetsTypes(0);
        p.windowAnimations = 0;
        p.setTitle("NativeComplements-suggestion-drag");
        SystemUiHost.trust(p);
        try {
            wm.addView(copy, p);
        } catch (RuntimeException failure) {
            return false;
        }
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        view.onTouchEvent(cancel);
        cancel.recycle();
        view.setAlpha(0f);
        button = view;
        ghost = copy;
        params = p;
        return true;
    }

    /** The copy fades toward half opacity as it nears the dismiss distance. */
    private void move(MotionEvent event) {
        params.x = Math.round(event.getRawX()) - offsetX;
        params.y = Math.round(event.getRawY()) - offsetY;
        float distance = (float) Math.hypot(event.getRawX() - downX, event.getRawY() - downY);
        float limit = DISMISS_DP * context.getResources().getDisplayMetrics().density;
        ghost.setAlpha(1f - .5f * Math.min(1f, distance / limit));
        try {
            wm.updateViewLayout(ghost, params);
        } catch (RuntimeException ignored) {
            cancel();
        }
    }
}
