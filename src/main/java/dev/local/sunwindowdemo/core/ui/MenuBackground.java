/*
 * Draws a rounded background on one view, as a window blur when the system allows it and as a flat
 * colored shape otherwise. `bind` finds or creates the single instance stored in the view's tag,
 * updates enabled, color and radius, and calls `refresh`. `refresh` and the attach listener start
 * or stop a cross-window blur listener on the `WindowManager` and pass the result to `draw`.
 * `draw` builds the blur drawable through reflection and falls back to a `GradientDrawable` when
 * that fails.
 */
package dev.local.sunwindowdemo.core.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowManager;

import dev.local.sunwindowdemo.R;

import java.lang.reflect.Method;
import java.util.function.Consumer;

public final class MenuBackground implements View.OnAttachStateChangeListener {
    private final View view;
    /**
     * Runs when the system turns cross-window blur on or off, and redraws with blur only while
     * this background is also enabled.
     */
    private final Consumer<Boolean> listener = enabled -> draw(enabled && this.enabled);
    private WindowManager manager;
    private Drawable blur;
    private int color;
    private float radius;
    private boolean enabled;
    private boolean listening;

    private MenuBackground(View view) {
        this.view = view;
        view.setTag(R.id.menu_background, this);
        view.addOnAttachStateChangeListener(this);
    }

    public static void bind(View view, boolean enabled, int color, float radius) {
        Object owner = view.getTag(R.id.menu_background);
        // The tag holds the one instance per view, so repeated binds reuse it rather than adding
        // more attach listeners.
        MenuBackground background = owner instanceof MenuBackground value ? value : new MenuBackground(view);
        // A new instance starts with color 0, radius 0 and disabled, so a first bind with exactly
        // those values returns here and sets no background.
        if (background.color == color && background.radius == radius && background.enabled == enabled) return;
        background.enabled = enabled;
        background.color = color;
        background.radius = radius;
        background.refresh();
    }

    private void refresh() {
        boolean supported = false;
        if (view.isAttachedToWindow() && enabled) {
            try {
                manager = view.getRootView().getContext().getSystemService(WindowManager.class);
                // The `listening` flag keeps the listener from being registered twice across
                // refreshes.
                if (!listening) { listening = true; manager.addCrossWindowBlurEnabledListener(listener); }
                supported = manager.isCrossWindowBlurEnabled();
            } catch (RuntimeException ignored) {
                // If the service call fails, any registration is dropped and `supported` stays
                // false, so `draw` uses the fallback shape.
                stopListening();
            }
        } else stopListening();
        draw(supported && enabled);
    }

    private void draw(boolean supported) {
        // The blur drawable is only tried on hardware-accelerated views; otherwise any old blur is
        // released and the flat shape is drawn.
        if (supported && view.isHardwareAccelerated()) {
            try {
                // The blur drawable is made once and reused until `releaseBlur` clears it.
                if (blur == null) {
                    Method rootGetter = View.class.getDeclaredMethod("getViewRootImpl");
                    rootGetter.setAccessible(true);
                    Object root = rootGetter.invoke(view);
                    blur = (Drawable) root.getClass().getMethod("createBackgroundBlurDrawable").invoke(root);
                }
                Class<?> type = blur.getClass();
                // Blur radius is 24 dp in pixels; at density 2.75 that is round(66.0) = 66.
                type.getMethod("setBlurRadius", int.class).invoke(blur, Math.round(24 * view.getResources().getDisplayMetrics().density));
                type.getMethod("setCornerRadius", float.class).invoke(blur, radius);
                // Replaces the alpha byte with 0xb8 and keeps only the low 24 RGB bits of `color`.
                type.getMethod("setColor", int.class).invoke(blur, 0xb8000000 | (color & 0xffffff));
                view.setBackground(blur); return;
            } catch (ReflectiveOperationException | RuntimeException ignored) { releaseBlur(); }
        } else releaseBlur();
        GradientDrawable fallback = new GradientDrawable();
        // The fallback keeps the RGB of `color` but is fully opaque.
        fallback.setColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
        fallback.setCornerRadius(radius);
        view.setBackground(fallback);
    }

    private void releaseBlur() {
        if (blur != null) {
            // Sets the blur radius to 0 before the drawable is dropped; failures are ignored
            // because the reference is cleared anyway.
            try { blur.getClass().getMethod("setBlurRadius", int.class).invoke(blur, 0); }
            catch (ReflectiveOperationException | RuntimeException ignored) {}
            blur = null;
        }
    }

    private void stopListening() {
        if (listening && manager != null) {
            try { manager.removeCrossWindowBlurEnabledListener(listener); }
            catch (RuntimeException ignored) {}
        }
        listening = false;
    }

    @Override public void onViewAttachedToWindow(View value) { refresh(); }
    /**
     * Detaching drops the blur listener and drawable; reattaching runs `refresh` again.
     */
    @Override public void onViewDetachedFromWindow(View value) { stopListening(); releaseBlur(); }
}
