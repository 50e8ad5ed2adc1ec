/*
 * Draws two colour layers for a task fragment in the window manager's surface tree: a rounded
 * handle bar stacked just above the fragment's surface and a full-parent black dimmer stacked just
 * below it. Every surface and framework call goes by name through FrameworkAccess, and preflight
 * looks those members up ahead of use. update is the per-frame entry: on arrival frames it
 * re-reads the window's drawn state and the parent bounds, then hides, creates, positions and
 * shows each layer in the caller's transaction. hide, hideHandle, remove and dispose take the
 * layers down, and transferDimTo hands the dimmer to another decoration.
 */
package dev.local.sunwindowdemo;

import android.graphics.Rect;
import android.view.SurfaceControl;

final class TaskDecoration {
    private final FrameworkAccess access;
    /**
     * Fraction of full black the dimmer reaches at full dimOpacity; dimAmount(int) replaces the
     * 0.20 default.
     */
    private float dimAmount = 0.20f;
    private boolean dimEnabled = true;
    /**
     * Latches true once the task's window has been seen drawn, so the dimmer keeps showing on
     * later frames even if drawn drops; only transferDimTo clears it.
     */
    private boolean dimReady;
    /**
     * Cached from the last arrival frame or first update; it gates the handle bar and is what
     * update returns.
     */
    private boolean drawn;
    private SurfaceControl bar;
    private SurfaceControl dim;
    /**
     * Copy of the parent's bounds taken on arrival frames; it stays null until the first update,
     * which forces that refresh. Bar positions are made relative to its top-left corner and the
     * dimmer is cropped to its size.
     */
    private Rect parentBounds;
    /**
     * Last colour sent to the bar; 0 means none sent yet, and remove and dispose reset it so a
     * recreated bar gets setColor again.
     */
    private int color;

    TaskDecoration(FrameworkAccess access) { this.access = access; }

    /**
     * Turns a percent into the fraction used as dimmer alpha: the result of Rules.clamp with
     * bounds 0 and 100 is divided by 100f.
     */
    void dimAmount(int percent) { dimAmount = Rules.clamp(percent, 0, 100) / 100f; }
    void enableDim() { dimEnabled = true; }

    /**
     * Moves this decoration's dimmer surface to target while keeping it on screen under
     * pendingContainer. With no dimmer here, the target only has its dim re-enabled. Otherwise any
     * different dimmer the target holds is removed and released, and this surface is reparented to
     * pendingContainer's parent, layered one step below pendingContainer and shown at this
     * decoration's dimAmount. The target also takes over dimReady. Afterwards this decoration
     * holds no dimmer and has dim disabled, so its update builds no new one until enableDim.
     */
    void transferDimTo(TaskDecoration target, Object pendingContainer) throws Exception {
        if (dim == null) { target.enableDim(); return; }
        if (target.dim != null && target.dim != dim) {
            transact(access.transaction(pendingContainer), "remove", new Class<?>[] {SurfaceControl.class}, target.dim);
            target.dim.release();
        }
        target.dim = dim;
        target.dimReady = dimReady;
        target.dimEnabled = true;
        if (dim != null) {
            Object transaction = access.transaction(pendingContainer);
            transact(transaction, "reparent", new Class<?>[] {SurfaceControl.class, SurfaceControl.class}, dim,
                    (SurfaceControl) access.field(access.call(pendingContainer, "getParent"), "mSurfaceControl"));
            transact(transaction, "setRelativeLayer", new Class<?>[] {SurfaceControl.class, SurfaceControl.class, int.class},
                    dim, (SurfaceControl) access.field(pendingContainer, "mSurfaceControl"), -1);
            transact(transaction, "setAlpha", new Class<?>[] {SurfaceControl.class, float.class}, dim, dimAmount);
            transact(transaction, "show", new Class<?>[] {SurfaceControl.class}, dim);
        }
        dim = null;
        dimReady = false;
        dimEnabled = false;
    }

    /**
     * Looks up every builder, transaction, transition-controller and window member the class later
     * calls by name, before any layer exists. Class.forName and getDeclaredConstructor throw when
     * a class or the builder's no-argument constructor is absent.
     */
    static void preflight(FrameworkAccess access) throws Exception {
        Class<?> builder = Class.forName("android.view.SurfaceControl$Builder");
        builder.getDeclaredConstructor();
        access.method(builder, "setName", String.class);
        access.method(builder, "setParent", SurfaceControl.class);
        access.method(builder, "setColorLayer");
        access.method(builder, "setHidden", boolean.class);
        access.method(builder, "build");
        access.method(SurfaceControl.Transaction.class, "setRelativeLayer", SurfaceControl.class, SurfaceControl.class, int.class);
        access.method(SurfaceControl.Transaction.class, "setLayer", SurfaceControl.class, int.class);
        access.method(SurfaceControl.Transaction.class, "setColor", SurfaceControl.class, float[].class);
        access.method(SurfaceControl.Transaction.class, "setAlpha", SurfaceControl.class, float.class);
        access.method(SurfaceControl.Transaction.class, "show", SurfaceControl.class);
        access.method(SurfaceControl.Transaction.class, "hide", SurfaceControl.class);
        access.method(SurfaceControl.Transaction.class, "remove", SurfaceControl.class);
        access.method(SurfaceControl.Transaction.class, "reparent", SurfaceControl.class, SurfaceControl.class);
        // The controller type is taken from the declared type of the mTransitionController field
        // on access.wc rather than from a class name.
        Class<?> controller = access.field(access.wc, "mTransitionController").getType();
        access.method(controller, "isPlaying");
        access.method(controller, "isCollecting");
        access.field(controller, "mBuildingTransitionLayers");
        access.method(access.task, "getTopVisibleAppMainWindow");
        Class<?> window = Class.forName("com.android.server.wm.WindowState",
                false, access.task.getClassLoader());
        access.method(window, "isDrawn");
        access.method(window, "isVisible");
    }

    private void transact(Object transaction, String name, Class<?>[] types, Object... values) throws Exception {
        access.call(transaction, name, types, values);
    }

    /**
     * Builds a hidden colour layer with the given name, parented to parent's mSurfaceControl;
     * callers then set its colour, layer, position and crop before showing it.
     */
    private SurfaceControl layer(Object parent, String name) throws Exception {
        Object builder = Class.forName("android.view.SurfaceControl$Builder").getDeclaredConstructor().newInstance();
        access.call(builder, "setName", new Class<?>[] {String.class}, name);
        access.call(builder, "setParent", new Class<?>[] {SurfaceControl.class}, access.field(parent, "mSurfaceControl"));
        access.call(builder, "setColorLayer");
        access.call(builder, "setHidden", new Class<?>[] {boolean.class}, true);
        return (SurfaceControl) access.call(builder, "build");
    }

    // Re-layers only while no transition is playing, collecting or building its layers.
    void order(Object taskFragment, Object parent, Object transaction) throws Exception {
        Object transitions = access.field(taskFragment, "mTransitionController");
        if (access.bool(transitions, "isPlaying") || access.bool(transitions, "isCollecting")
                || (Boolean) access.field(transitions, "mBuildingTransitionLayers"))
            return;
        access.finishLayers.invoke(null, taskFragment, parent);
    }

    /**
     * Shorter form: it uses barOpacity for the dimmer as well and writes into
     * access.transaction(taskFragment).
     */
    boolean update(Object taskFragment, Object parent, Geometry.Placement placement, float activeWeight,
                   boolean inMinimumInset, float barOpacity, boolean arrivalFrame) throws Exception {
        return update(taskFragment, parent, placement, activeWeight, inMinimumInset, barOpacity, barOpacity,
                arrivalFrame, access.transaction(taskFragment));
    }

    /**
     * Per-frame update of both layers into transaction. Returns drawn, so false means the handle
     * is not showing; it returns false early when neither layer can appear.
     */
    boolean update(Object taskFragment, Object parent, Geometry.Placement placement, float activeWeight,
                   boolean inMinimumInset, float barOpacity, float dimOpacity,
                   boolean arrivalFrame, Object transaction) throws Exception {
        // Window state and parent bounds are read only on arrival frames or on the first call;
        // every other frame reuses the cached values.
        if (arrivalFrame || parentBounds == null) {
            order(taskFragment, parent, transaction);
            Object window = access.call(taskFragment, "getTopVisibleAppMainWindow");
            drawn = window != null && access.bool(window, "isDrawn") && access.bool(window, "isVisible");
            parentBounds = new Rect((Rect) access.call(parent, "getBounds"));
        }
        dimReady |= drawn;
        // The hides come first so that a layer failing its show condition this frame is not left
        // visible from an earlier frame.
        if (bar != null && (!drawn || barOpacity <= 0f)) transact(transaction, "hide", new Class<?>[] {SurfaceControl.class}, bar);
        if (dim != null && (!dimEnabled || !dimReady || dimOpacity <= 0f)) transact(transaction, "hide", new Class<?>[] {SurfaceControl.class}, dim);
        // With the handle hidden and the dimmer unable to show, nothing needs placing.
        if (!drawn && (!dimEnabled || !dimReady || dimOpacity <= 0f)) return false;
        SurfaceControl surface = (SurfaceControl) access.field(taskFragment, "mSurfaceControl");

        if (drawn && barOpacity > 0f) {
            if (bar == null) bar = layer(parent, "SunWindow-handle");
            int newColor = EDGE_BAR_COLOR;
            // setColor is sent only when the colour differs from the last one sent. Each channel
            // is an 8-bit field scaled to 0..1: for 0xFF336699, red is 0x33/255 = 0.2, green
            // 0x66/255 = 0.4 and blue 0x99/255 = 0.6; alpha is not sent.
            if (color != newColor) {
                color = newColor;
                transact(transaction, "setColor", new Class<?>[] {SurfaceControl.class, float[].class}, bar,
                        new float[] {((newColor >> 16) & 0xFF) / 255f, ((newColor >> 8) & 0xFF) / 255f, (newColor & 0xFF) / 255f});
            }
            // This local holds the MotionStyle sizes for the current scale and shadows the field,
            // so the layer itself is addressed as this.bar below. Length, thickness and margin all
            // scale with activeWeight.
            MotionStyle.Bar bar = MotionStyle.bar(placement.scale());
            float length = bar.length() * activeWeight;
            float thickness = bar.thickness() * activeWeight;
            float gap = bar.margin() * activeWeight;
            // In the minimum inset the bar stands upright beside the right edge of the scaled
            // window, centred vertically; otherwise it lies flat below the bottom edge, centred
            // horizontally. With x=100, width=400, scale=0.5, length=60 and gap=8, the side case
            // gives x = 100 + 200 + 8 = 308 and the below case gives x = 100 + (200 - 60) / 2 =
            // 170.
            boolean horizontal = inMinimumInset;
            float x = horizontal ? placement.x() + placement.width() * placement.scale() + gap
                    : placement.x() + (placement.width() * placement.scale() - length) / 2f;
            float y = horizontal ? placement.y() + (placement.height() * placement.scale() - length) / 2f
                    : placement.y() + placement.height() * placement.scale() + gap;
            // Relative layer 1 puts the bar just above the fragment's surface. Positions become
            // parent coordinates by subtracting the parent's top-left corner.
            transact(transaction, "setRelativeLayer", new Class<?>[] {SurfaceControl.class, SurfaceControl.class, int.class}, this.bar, surface, 1);
            transact(transaction, "setPosition", new Class<?>[] {SurfaceControl.class, float.class, float.class},
                    this.bar, x - parentBounds.left, y - parentBounds.top);
            // Crop width and height swap with orientation, and each is rounded and kept at least 1
            // pixel. A corner radius of half the thickness rounds the ends fully.
            transact(transaction, "setWindowCrop", new Class<?>[] {SurfaceControl.class, int.class, int.class}, this.bar,
                    Math.max(1, Math.round(horizontal ? thickness : length)),
                    Math.max(1, Math.round(horizontal ? length : thickness)));
            transact(transaction, "setCornerRadius", new Class<?>[] {SurfaceControl.class, float.class}, this.bar, thickness / 2f);
            transact(transaction, "setAlpha", new Class<?>[] {SurfaceControl.class, float.class}, this.bar,
                    Math.max(0f, Math.min(1f, barOpacity)));
            transact(transaction, "show", new Class<?>[] {SurfaceControl.class}, this.bar);
        }

        // The dimmer sits one layer below the fragment surface and covers the whole parent from
        // its origin. Its alpha is dimAmount times dimOpacity clamped to 0..1, for example 0.20 ×
        // 0.5 = 0.10.
        if (dimEnabled && dimReady && dimOpacity > 0f) {
            if (dim == null) {
                // Created and coloured black only once; later frames just move, crop and fade it.
                dim = layer(parent, "NativeComplements-dimmer");
                transact(transaction, "setColor", new Class<?>[] {SurfaceControl.class, float[].class},
                        dim, new float[] {0f, 0f, 0f});
            }
            transact(transaction, "setRelativeLayer", new Class<?>[] {SurfaceControl.class, SurfaceControl.class, int.class}, dim, surface, -1);
            transact(transaction, "setPosition", new Class<?>[] {SurfaceControl.class, float.class, float.class}, dim, 0f, 0f);
            transact(transaction, "setWindowCrop", new Class<?>[] {SurfaceControl.class, int.class, int.class},
                    dim, parentBounds.width(), parentBounds.height());
            transact(transaction, "setAlpha", new Class<?>[] {SurfaceControl.class, float.class}, dim,
                    dimAmount * Math.max(0f, Math.min(1f, dimOpacity)));
            transact(transaction, "show", new Class<?>[] {SurfaceControl.class}, dim);
        }
        return drawn;
    }

    /**
     * Hides only the handle and leaves the dimmer as it is.
     */
    void hideHandle(Object taskFragment) throws Exception {
        if (bar != null) transact(access.transaction(taskFragment), "hide", new Class<?>[] {SurfaceControl.class}, bar);
    }

    void hide(Object taskFragment) throws Exception {
        Object transaction = access.transaction(taskFragment);
        if (bar != null) transact(transaction, "hide", new Class<?>[] {SurfaceControl.class}, bar);
        if (dim != null) transact(transaction, "hide", new Class<?>[] {SurfaceControl.class}, dim);
    }

    /**
     * Removes each layer through the fragment's transaction, then releases the local handle and
     * clears the field so the next update builds a fresh layer.
     */
    void remove(Object taskFragment) throws Exception {
        if (bar != null) {
            transact(access.transaction(taskFragment), "remove", new Class<?>[] {SurfaceControl.class}, bar);
            bar.release();
            bar = null;
            color = 0;
        }
        if (dim != null) {
            transact(access.transaction(taskFragment), "remove", new Class<?>[] {SurfaceControl.class}, dim);
            dim.release();
            dim = null;
        }
    }

    /**
     * Teardown that needs no task fragment. The removals go into a transaction that is applied at
     * once, and any exception from them is ignored. The finally block still releases and clears
     * both layers.
     */
    void dispose() {
        if (bar != null || dim != null) {
            try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
                if (bar != null) transact(transaction, "remove", new Class<?>[] {SurfaceControl.class}, bar);
                if (dim != null) transact(transaction, "remove", new Class<?>[] {SurfaceControl.class}, dim);
                transaction.apply();
            } catch (Exception ignored) {}
            finally {
                if (bar != null) {
                    bar.release();
                    bar = null;
                    color = 0;
                }
                if (dim != null) {
                    dim.release();
                    dim = null;
                }
            }
        }
    }

    /**
     * Re-runs order against the fragment's current parent, under the same transition checks.
     */
    void restoreLayer(Object taskFragment) throws Exception {
        order(taskFragment, access.call(taskFragment, "getParent"), access.transaction(taskFragment));
    }
    /**
     * Returns the fixed bar colour, not the last colour sent to the layer.
     */
    int color() { return EDGE_BAR_COLOR; }

    private static final int EDGE_BAR_COLOR = 0xFFF0F2F2;
}
