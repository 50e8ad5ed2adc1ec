/*
 * Covers a task's surface with a temporary solid-tone color layer and a centered icon layer,
 * animating them from one rectangle to another while a TaskVisibilityGuard keeps the task itself
 * hidden. The constructor builds both child surfaces under the parent, paints a first frame and
 * hides the task. The caller then calls step() repeatedly; it advances the timestamps, pauses them
 * while hidden, and calls paint, which applies position, crop, corner radius, icon scale, alpha,
 * mask state and any decoration in one transaction. Once motion has settled, the mask is released
 * with the owner alpha and the cover fades and closes; exit() instead starts a short
 * shrink-and-fade.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceControl;

import dev.local.sunwindowdemo.features.iconlayers.IconAssets;

final class TaskCover {
    private final FrameworkAccess frameworkAccess;
    /**
     * Both are read reflectively: the task's mSurfaceControl is the layer the cover stacks above,
     * and the parent's mSurfaceControl and bounds are where the cover surfaces attach and how
     * positions are offset.
     */
    private final Object task;
    private final Object parent;
    private final RectF from;
    private final RectF to;
    private final Context iconContext;
    private final String pkg;
    private final float radiusFrom;
    private float radiusTo;
    private float ownerAlpha;
    private final boolean fadeIn;
    final TaskVisibilityGuard mask;
    private SurfaceControl background;
    private SurfaceControl icon;
    private final float[] color;
    private final float splashPx;
    private final int iconSize;
    private final long duration;
    private final long fadeDuration;
    /**
     * Timestamps use elapsedRealtime; -1 means the event has not happened yet, and step shifts
     * every set one forward by any hidden gap.
     */
    private long began = SystemClock.elapsedRealtime();
    private long entryAt = -1;
    private long fadeAt = -1;
    private long hiddenAt = -1;
    /**
     * Zero means no delay was requested; step only shifts it across hidden gaps when it is
     * positive.
     */
    private long notBefore;
    private final RectF decorationBounds = new RectF();
    /**
     * Alpha of the cover during exit, reused in decorate so decorations fade with the cover.
     */
    private float exitAlpha = 1f;
    private long decorationAt = -1;
    private boolean presentationVisible = true;
    private boolean closed;
    private boolean exiting;
    private boolean iconDrawn;
    private boolean continuousDim;
    private boolean decorationEntry;
    private TaskDecoration decoration;
    private Geometry.Placement decorationCanvas;
    private float decorationDensity;
    private boolean decorationLandscape;
    private float decorationAlpha;

    TaskCover(FrameworkAccess accessor, Context host, Object source, Object taskParent,
            String appPackage, RectF before, RectF after, float beforeRadius,
            float afterRadius, float alpha, boolean animateEntry) throws Exception {
        frameworkAccess = accessor;
        task = source;
        parent = taskParent;
        from = new RectF(before);
        to = new RectF(after);
        iconContext = host;
        pkg = appPackage;
        radiusFrom = beforeRadius;
        radiusTo = afterRadius;
        ownerAlpha = alpha;
        fadeIn = animateEntry;
        float density = host.getResources().getDisplayMetrics().density;
        int night = host.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        // Near-black tone in night mode and near-white otherwise, the same value for all three
        // channels.
        float tone = night == Configuration.UI_MODE_NIGHT_YES ? 0.09f : 0.94f;
        color = new float[] {tone, tone, tone};
        // With density 2.75, splashPx is 445.5 and iconSize rounds to 446; with density 4, 648 is
        // clamped to 512.
        splashPx = 162f * density;
        iconSize = Math.max(48, Math.min(512, Math.round(splashPx)));
        float scale = Settings.Global.getFloat(host.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        // Both times follow the system animator scale: scale 0.5 gives 160 ms and 75 ms, and scale
        // 0 gives 0, which makes progress jump straight to 1.
        duration = Math.max(0, Math.round(320f * scale));
        fadeDuration = Math.max(0, Math.round(150f * scale));
        mask = new TaskVisibilityGuard(accessor, source);
        try {
            background = build("NativeComplements-cover", 0);
            icon = build("NativeComplements-cover-icon", iconSize);
            // When animating entry, the first frame has alpha 0, so nothing shows until step
            // raises it.
            paint(0f, animateEntry ? 0f : 1f);
            mask.hide();
        } catch (Throwable failure) {
            // Releases any surface already built and the mask before rethrowing.
            close();
            throw failure;
        }
    }

    private void drawIcon() throws Exception {
        // Draws only once, and waits until IconAssets is ready; paint calls this on every frame so
        // a late-ready icon is still drawn.
        if (iconDrawn || !IconAssets.ready()) {
            return;
        }
        // Tries the colored icon first, then the app's own icon, and finally the default activity
        // icon if the package is not found.
        Drawable image = IconAssets.colored(iconContext, pkg);
        if (image == null) {
            try {
                image = iconContext.getPackageManager().getApplicationIcon(pkg);
            } catch (PackageManager.NameNotFoundException missing) {
                image = iconContext.getPackageManager().getDefaultActivityIcon();
            }
        }
        Surface surface = new Surface(icon);
        try {
            Canvas canvas = surface.lockCanvas(null);
            try {
                // The buffer is translucent, so it is cleared to transparent before the icon is
                // drawn over it.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                image.setBounds(0, 0, iconSize, iconSize);
                image.draw(canvas);
            } finally {
                surface.unlockCanvasAndPost(canvas);
            }
        } finally {
            surface.release();
        }
        iconDrawn = true;
    }

    /**
     * A pixels value of 0 builds a color layer; any other value builds a square translucent buffer
     * of that size. Surfaces start hidden and are shown by paint.
     */
    private SurfaceControl build(String name, int pixels) throws Exception {
        Object builder = Class.forName("android.view.SurfaceControl$Builder")
                .getDeclaredConstructor().newInstance();
        frameworkAccess.call(builder, "setName", new Class[] {String.class}, name);
        frameworkAccess.call(builder, "setParent", new Class[] {SurfaceControl.class},
                frameworkAccess.field(parent, "mSurfaceControl"));
        frameworkAccess.call(builder, "setHidden", new Class[] {boolean.class}, true);
        if (pixels == 0) {
            frameworkAccess.call(builder, "setColorLayer");
        } else {
            frameworkAccess.call(builder, "setBufferSize",
                    new Class[] {int.class, int.class}, pixels, pixels);
            frameworkAccess.call(builder, "setFormat", new Class[] {int.class},
                    PixelFormat.TRANSLUCENT);
        }
        return (SurfaceControl) frameworkAccess.call(builder, "build");
    }

    // Alpha handed back to the owner when the mask is released.
    void ownerAlpha(float alpha) {
        ownerAlpha = alpha;
    }

    void continuousDim() {
        continuousDim = true;
    }

    void entryDecorations(boolean enabled) {
        decorationEntry = enabled;
    }

    /**
     * Stores the decoration settings so every later paint can reapply them against the current
     * bounds, then applies them at once in the task's transaction.
     */
    boolean decorate(TaskDecoration value, Geometry.Placement canvas, float density,
            boolean landscape, float alpha, boolean color) throws Exception {
        decoration = value;
        decorationCanvas = canvas;
        decorationDensity = density;
        decorationLandscape = landscape;
        decorationAlpha = alpha;
        return decorate(frameworkAccess.transaction(task), color);
    }

    private boolean decorate(Object transaction, boolean color) throws Exception {
        if (decoration == null) {
            return false;
        }
        // Scales the decoration canvas to the current width: a canvas width of 400 and bounds
        // width of 800 give a factor of 2, so a bounds height of 1200 becomes a live height of
        // 600.
        float factor = decorationBounds.width() / decorationCanvas.width();
        Geometry.Placement live = new Geometry.Placement(decorationCanvas.width(),
                Math.max(1, Math.round(decorationBounds.height() / factor)), factor,
                decorationBounds.left, decorationBounds.top);
        MotionStyle.Decoration motion = decorationEntry
                ? MotionStyle.entryDecoration(decorationProgress(), fadeIn)
                : new MotionStyle.Decoration(1f, 1f);
        // Hidden frames give zero; otherwise the stored alpha is multiplied by the exit fade.
        float visible = presentationVisible ? decorationAlpha * exitAlpha : 0f;
        // With continuousDim, the dim stays at full strength whenever the cover is visible,
        // ignoring entry motion and exit fade.
        boolean ready = decoration.update(task, parent, live, decorationDensity,
                decorationLandscape, visible * motion.handle(),
                continuousDim ? presentationVisible ? 1f : 0f
                        : visible * motion.dim(), color, transaction);
        // The decoration entry clock starts at the first frame the decoration reports ready.
        if (decorationEntry && ready && decorationAt < 0) {
            decorationAt = SystemClock.elapsedRealtime();
        }
        return ready;
    }

    private float decorationProgress() {
        if (decorationAt < 0) {
            return 0f;
        }
        return duration == 0 ? 1f : Math.min(1f,
                (SystemClock.elapsedRealtime() - decorationAt) / (float) duration);
    }

    void target(RectF bounds) {
        // Ignored during exit, which has already set its own inset destination.
        if (!exiting) {
            to.set(bounds);
        }
    }

    // Replaces the destination and corner radius and restarts the motion clock.
    void resumeTo(RectF bounds, float replacementRadius) {
        to.set(bounds);
        radiusTo = replacementRadius;
        began = SystemClock.elapsedRealtime();
    }

    // Postpones the start of the entry animation by the given delay.
    void delayEntry(long milliseconds) {
        notBefore = SystemClock.elapsedRealtime() + Math.max(0, milliseconds);
    }

    boolean exiting() {
        return exiting;
    }

    /**
     * Returns how long the exit fade lasts, or 0 if an exit is already running.
     */
    long exit() {
        if (exiting) {
            return 0;
        }
        exiting = true;
        ownerAlpha = 0f;
        // While hidden, the clock starts at the hiding time so the later shift lands on the resume.
        began = hiddenAt >= 0 ? hiddenAt : SystemClock.elapsedRealtime();
        from.set(to);
        // Shrinks by 2.5% of each dimension on every side: 1000 by 2000 moves in by 25 and 50,
        // giving 950 by 1900.
        to.inset(from.width() * 0.025f, from.height() * 0.025f);
        return fadeDuration;
    }

    boolean step(boolean stable, boolean visible) throws Exception {
        if (closed) {
            return false;
        }
        presentationVisible = visible;
        long now = SystemClock.elapsedRealtime();
        // While hidden, the cover is painted at full progress with alpha 0 and the time hiding
        // began is kept.
        if (!visible) {
            if (hiddenAt < 0) {
                hiddenAt = now;
            }
            if (mask.holding()) {
                mask.hold();
            }
            paint(1f, 0f);
            return true;
        } else if (hiddenAt >= 0) {
            // Shifting every running clock by the hidden gap makes the animation resume where it
            // paused instead of jumping ahead.
            long gap = now - hiddenAt;
            began += gap;
            if (entryAt >= 0) {
                entryAt += gap;
            }
            if (fadeAt >= 0) {
                fadeAt += gap;
            }
            if (decorationAt >= 0) {
                decorationAt += gap;
            }
            if (notBefore > 0) {
                notBefore += gap;
            }
            hiddenAt = -1;
        }
        if (exiting) {
            // Exit motion and fade both run over fadeDuration; the motion uses cubic ease-out, so
            // halfway through it is already at 0.875.
            float exitProgress = fadeDuration == 0 ? 1f : Math.min(1f,
                    (now - began) / (float) fadeDuration);
            if (exitProgress >= 1f) {
                close();
                return false;
            }
            if (mask.holding()) {
                mask.hold();
            }
            float motionEase = 1f - (float) Math.pow(1f - exitProgress, 3.0);
            paint(motionEase, visible ? 1f - exitProgress : 0f);
            return true;
        }
        // Five seconds without reaching a target ends the cover with an exception; resumeTo
        // restarts this clock.
        if (now - began >= 5000) {
            throw new IllegalStateException("cover target frame timeout");
        }
        if (fadeIn && visible && entryAt < 0 && now >= notBefore) {
            // The entry animation starts once visible and past any requested delay.
            entryAt = now;
        }
        // With entry animation the clock counts from entryAt, staying at 0 until entry starts;
        // otherwise it counts from began.
        long motionElapsed = fadeIn
                ? (entryAt < 0 ? 0 : now - entryAt) : now - began;
        float progress = duration == 0 ? 1f
                : Math.min(1f, motionElapsed / (float) duration);
        // The mask is released only once, when the caller reports a stable target, motion has
        // finished and any decoration entry has finished.
        if (stable && progress == 1f && (!decorationEntry || decorationProgress() == 1f)
                && fadeAt < 0) {
            mask.release(ownerAlpha);
            fadeAt = now;
        }
        // After release, the cover fades for fadeDuration and then closes.
        if (fadeAt >= 0 && now - fadeAt >= fadeDuration) {
            close();
            return false;
        }
        if (mask.holding()) {
            mask.hold();
        }
        float alpha = 1f;
        if (fadeAt < 0) {
            // Entry fade-in runs over the shorter fadeDuration: with 150 and 320 ms the cover is
            // opaque by about 47% of the motion.
            if (fadeIn && fadeDuration > 0) {
                alpha = Math.min(1f, motionElapsed / (float) fadeDuration);
            }
        } else {
            // Linear fade-out from the moment the mask was released.
            alpha = 1f - (now - fadeAt) / (float) fadeDuration;
        }
        float easedProgress = 1f - (float) Math.pow(1f - progress, 3.0);
        paint(easedProgress, visible ? alpha : 0f);
        return true;
    }

    private void paint(float progress, float alpha) throws Exception {
        drawIcon();
        // Keeps the exit alpha for decorate, which runs later in this same paint.
        if (exiting) {
            exitAlpha = alpha;
        }
        // Linear interpolation between from and to; width and height never drop below 1 pixel.
        float left = from.left + (to.left - from.left) * progress;
        float top = from.top + (to.top - from.top) * progress;
        float width = Math.max(1f, from.width()
                + (to.width() - from.width()) * progress);
        float height = Math.max(1f, from.height()
                + (to.height() - from.height()) * progress);
        decorationBounds.set(left, top, left + width, top + height);
        // The icon is shown at no more than splashPx and no more than 40.5% of the smaller side:
        // 300 by 600 gives 121.5, so with iconSize 446 the scale is about 0.27.
        float splashScale = Math.min(splashPx, Math.min(width, height) * 0.405f)
                / iconSize;
        Rect parentBounds = (Rect) frameworkAccess.call(parent, "getBounds");
        SurfaceControl target = (SurfaceControl) frameworkAccess.field(task,
                "mSurfaceControl");
        // Any detached surface aborts the frame with an exception.
        if (target == null || !target.isValid() || background == null
                || !background.isValid() || icon == null || !icon.isValid()) {
            throw new IllegalStateException("cover surface detached");
        }
        try (SurfaceControl.Transaction edit = new SurfaceControl.Transaction()) {
            // Stacks the background one step above the task and the icon one step above the
            // background.
            frameworkAccess.call(edit, "setRelativeLayer",
                    new Class[] {SurfaceControl.class, SurfaceControl.class, int.class},
                    background, target, 1);
            frameworkAccess.call(edit, "setRelativeLayer",
                    new Class[] {SurfaceControl.class, SurfaceControl.class, int.class},
                    icon, background, 1);
            frameworkAccess.call(edit, "setColor",
                    new Class[] {SurfaceControl.class, float[].class}, background, color);
            // Positions are relative to the parent's bounds because the surfaces are its children.
            frameworkAccess.call(edit, "setPosition",
                    new Class[] {SurfaceControl.class, float.class, float.class},
                    background, left - parentBounds.left, top - parentBounds.top);
            frameworkAccess.call(edit, "setWindowCrop",
                    new Class[] {SurfaceControl.class, int.class, int.class},
                    background, Math.round(width), Math.round(height));
            // The radius is interpolated but capped at half the smaller side.
            frameworkAccess.call(edit, "setCornerRadius",
                    new Class[] {SurfaceControl.class, float.class}, background,
                    Math.min(Math.min(width, height) / 2f, radiusFrom
                            + (radiusTo - radiusFrom) * progress));
            frameworkAccess.call(edit, "setScale",
                    new Class[] {SurfaceControl.class, float.class, float.class},
                    icon, splashScale, splashScale);
            // Centers the scaled icon inside the current rectangle.
            frameworkAccess.call(edit, "setPosition",
                    new Class[] {SurfaceControl.class, float.class, float.class},
                    icon, left - parentBounds.left
                            + (width - iconSize * splashScale) / 2f,
                    top - parentBounds.top
                            + (height - iconSize * splashScale) / 2f);
            // Mask changes ride in the same transaction so the task and cover update together.
            if (mask.holding()) {
                mask.inTransaction(edit, null);
            }
            edit.setAlpha(background, alpha).setAlpha(icon, alpha);
            frameworkAccess.call(edit, "show", new Class[] {SurfaceControl.class},
                    background);
            frameworkAccess.call(edit, "show", new Class[] {SurfaceControl.class}, icon);
            decorate(edit, false);
            edit.apply();
        }
    }

    /**
     * Runs at most once; a failed mask release or surface removal is ignored so the surfaces are
     * still released.
     */
    void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            mask.release(ownerAlpha);
        } catch (Exception ignored) {
        }
        try (SurfaceControl.Transaction edit = new SurfaceControl.Transaction()) {
            if (icon != null && icon.isValid()) {
                frameworkAccess.call(edit, "remove", new Class[] {SurfaceControl.class}, icon);
            }
            if (background != null && background.isValid()) {
                frameworkAccess.call(edit, "remove", new Class[] {SurfaceControl.class},
                        background);
            }
            edit.apply();
        } catch (Exception ignored) {
        } finally {
            // Releases the surfaces even when removing them failed, and clears the fields so paint
            // reports them as detached.
            if (icon != null) {
                icon.release();
                icon = null;
            }
            if (background != null) {
                background.release();
                background = null;
            }
        }
    }
}
