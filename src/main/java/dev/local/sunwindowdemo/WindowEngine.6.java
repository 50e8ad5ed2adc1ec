package dev.local.sunwindowdemo;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Choreographer;
import android.view.animation.PathInterpolator;
import java.util.function.Consumer;

/**
 * Drives one default session (active) and one mini session (pinned), animates changes between
 * their forms on Choreographer frames, and decides when a back gesture on the default window is
 * handled here.
 */
final class WindowEngine {
    private final Consumer<String> log;
    final FrameworkAccess frameworkAccess;
    private Context context;
    private Handler handler;
    private Choreographer frames;
    private Object lock;

    private volatile Session pinned;
    private volatile Session active;
    private volatile SwitchStart pendingStart;
    private volatile boolean endOnClose;
    private volatile boolean recovering;
    /**
     * -1 means no UI uid is known yet, and backCaller then accepts only uid 1000.
     */
    private volatile int uiUid = -1;
    private volatile boolean autoMinimizeOnOpen = true;
    private final PathInterpolator modeCurve = new PathInterpolator(0.2f, 0f, 0f, 1f);

    private void edgeControl(Session s, Intent intent, String action) throws Exception {
        // Edge gestures apply only to a mini window that is hidden at an edge and not animating.
        if (!"mini".equals(s.frame) || !s.edgeHidden || s.entering || s.transitioning) return;
        synchronized (lock) {
            Geometry.Placement current = s.placement;
            if (current == null || s.miniPlacement == null) return;
            if ("EDGE_DRAG_CANCEL".equals(action)) {
                if (s.edgeDragBase != null) {
                    s.placement = s.edgeDragBase;
                    s.miniPlacement = s.edgeDragMini;
                    s.edgeSide = s.edgeDragSide;
                }
                s.edgeDragBase = null;
                s.edgeBarDragging = false;
                renderFrame(s);
                frameReport(action);
                return;
            }
            // The first event of a drag saves placement, mini placement and side, so
            // EDGE_DRAG_CANCEL can put all three back.
            if (s.edgeDragBase == null) {
                s.edgeDragBase = current;
                s.edgeDragMini = s.miniPlacement;
                s.edgeDragSide = s.edgeSide;
            }
            float x = intent.getFloatExtra("x", current.x());
            float y = intent.getFloatExtra("y", current.y());
            // A non-finite coordinate ends the event without moving anything, but the saved drag
            // start stays.
            if (!Float.isFinite(x) || !Float.isFinite(y)) return;
            Rect safe;
            if (s.miniBounds == null) {
                safe = safeArea(frameworkAccess.call(s.task, "getDisplayContent"), false);
            } else {
                safe = new Rect(s.miniBounds);
            }
            float margin = s.placementMargin;
            if ("EDGE_BAR_DRAG".equals(action)) {
                s.edgeBarDragging = true;
                s.edgeBarCenterX = x;
                s.edgeBarCenterY = y;
            } else if ("EDGE_BAR_DOCK".equals(action)) {
                // The side comes from the display's midline: with displayW 1080, x 600 docks right
                // (1) and x 400 docks left (-1).
                int side = x < s.displayW / 2f ? -1 : 1;
                Geometry.Placement mini = s.miniPlacement;
                float height = mini.height() * mini.scale();
                // y is the bar's centre, so top is y minus half the scaled height, clamped inside
                // the safe area less the margin on both ends.
                float top = Math.max(safe.top + margin, Math.min(y - height / 2f, safe.bottom - margin - height));
                float left = side < 0 ? safe.left + margin
                        : safe.right - margin - mini.width() * mini.scale();
                Geometry.Placement docked = new Geometry.Placement(mini.width(), mini.height(), mini.scale(), left, top);
                s.miniPlacement = docked;
                s.edgeSide = side;
                s.placement = Geometry.offscreen(docked, side, 0,
                        s.displayW, margin);
                s.edgeDragBase = null;
                s.edgeBarDragging = false;
            } else {
                // A plain drag clamps only the top to the safe area, with no margin. x is taken as
                // given.
                float top = Math.max(safe.top, Math.min(y, safe.bottom - current.height() * current.scale()));
                Geometry.Placement moved = new Geometry.Placement(current.width(), current.height(), current.scale(), x, top);
                if ("EDGE_DOCK".equals(action)) {
                    s.edgeDragBase = null;
                    s.edgeBarDragging = false;
                    // Raising the revision stops any visibility animation still running before the
                    // dock begins.
                    s.animationRev++;
                    int side = Geometry.hideSide(moved, x, s.displayW);
                    if (side != 0) {
                        hideMini(s, current, side, top, safe, margin);
                        return;
                    }
                    // If the window's centre is left of the safe area's centre it snaps to the
                    // left margin, otherwise to the right.
                    float left = x + current.width() * current.scale() / 2f < safe.centerX()
                            ? safe.left + margin
                            : safe.right - margin - current.width() * current.scale();
                    moved = new Geometry.Placement(current.width(), current.height(), current.scale(), left, top);
                    s.edgeHidden = false;
                    s.miniPlacement = moved;
                    animate(s, current, moved, false, 0f, 0f);
                    return;
                }
                s.placement = moved;
            }
            renderFrame(s);
            frameReport(action);
        }
    }

    boolean backCaller(int uid) {
        // uid 1000 is the Android system uid. The uid >= 0 check stops an unset uiUid of -1 from
        // matching.
        return uid == 1000 || uid >= 0 && uid == uiUid;
    }

    BackRoot linkedBackRoot() {
        Session current = active;
        if (current == null || lock == null || handler == null) return null;
        try {
            synchronized (lock) {
            // 仅在默认窗稳定显示、未锁屏且焦点位于根 Activity 主窗口时识别为可拦截的返回根。
            if (active != current || recovering || current.restoring || current.closing
                || current.transitioning || current.fullTransition || current.parked
                    || current.screenSuspended || pendingStart != null || !"normal".equals(current.frame)
                    || !current.lease.isBinderAlive()
                    || context.getSystemService(KeyguardManager.class).isKeyguardLocked()
                    || !context.getSystemService(PowerManager.class).isInteractive()
                    || (current.returnTo != null && returnTarget(current) == null)) {
                return null;
            }
            Object framework = frameworkAccess.call(current.task, "topRunningActivity");
            Object root = frameworkAccess.call(current.task, "getRootActivity");
            // Only the task's root activity, on top and not finishing, counts as a back root. A
            // null "finishing" value throws and the catch returns null.
            if (framework == null || framework != root
                    || (Boolean) frameworkAccess.field(framework, "finishing")) return null;
            Object dc = frameworkAccess.call(current.task, "getDisplayContent");
            Object focus = dc == null ? null : frameworkAccess.field(dc, "mCurrentFocus");
            if (focus == null || frameworkAccess.call(focus, "getTask") != current.task
                    || frameworkAccess.field(focus, "mActivityRecord") != framework
                    || frameworkAccess.call(framework, "findMainWindow",
                        new Class[]{boolean.class}, false) != focus) return null;
            Object ime = frameworkAccess.call(dc, "getImeWindow");
            // When the input method is visible, back goes to it first, so nothing is intercepted.
            if (ime != null && frameworkAccess.bool(ime, "isVisible")) return null;
            return new BackRoot(framework, focus, dc,
                    frameworkAccess.integer(framework, "getUid"), current.taskId);
            }
        } catch (Exception e) {
            log.accept("LINKED_BACK_ROOT_FAILED " + FrameworkAccess.reason(e));
            return null;
        }
    }

    /**
     * Every condition is checked again, so a root found earlier matches only while it is still the
     * current one.
     */
    boolean sameBackRoot(BackRoot root) {
        BackRoot current = linkedBackRoot();
        return current != null && current.activity() == root.activity()
                && current.taskId() == root.taskId();
    }

    boolean isBackRootToken(BackRoot root, IBinder token) {
        if (lock == null || token == null) return false;
        try {
            synchronized (lock) {
            if (!sameBackRoot(root)) return false;
            Object resolved = frameworkAccess.method(frameworkAccess.activity, "forTokenLocked",
                    IBinder.class).invoke(null, token);
            return resolved == root.activity();
            }
        } catch (Exception e) {
            return false;
        }
    }

    boolean returnLinkedBack(BackRoot root, IBinder token, String source) {
        if (lock == null) return false;
        try {
            synchronized (lock) {
            // A null token skips the token check. The nested locking works because synchronized is
            // reentrant.
            if (!sameBackRoot(root) || token != null && !isBackRootToken(root, token)) return false;
            Session current = active;
            // A linked session goes back to its return task. If that fails, false is returned and
            // the window stays open.
            if (current.returnTo != null) {
                if (!returnFromTask(current)) return false;
            } else {
                close(current);
            }
            log.accept("WINDOW_BACK_INTERCEPTED task=" + current.taskId
                    + " source=" + source + " linked=" + (current.returnTo != null)
                    + " retained=true");
                return true;
            }
        } catch (Exception e) {
            log.accept("LINKED_BACK_INTERCEPT_FAILED " + FrameworkAccess.reason(e));
            return false;
        }
    }

    boolean suppressLinkedBackPreview() {
        BackRoot root = linkedBackRoot();
        if (root != null) log.accept("WINDOW_BACK_PREVIEW_SUPPRESSED task=" + root.taskId());
        return root != null;
    }

    boolean backToClose(Object framework) {
        Session current = active;
        if (current == null || current.task != framework || current.restoring || current.closing) return false;
        boolean backRequest = false;
        // Only a call made under onBackPressed or moveActivityTaskToBack counts as an app back
        // request. Any other caller gets false.
        for (StackTraceElement f : Thread.currentThread().getStackTrace()) {
            String name = f.getMethodName();
            if (name.contains("onBackPressed") || name.contains("moveActivityTaskToBack")) {
                backRequest = true;
                break;
            }
        }
        if (!backRequest) return false;
        log.accept("CLOSE_REQUEST source=application-back task=" + current.taskId);
        try {
            Object transition = frameworkAccess.field(framework, "mTransitionController");
            // Without this the framework plays its own move-to-back transition. A failure here is
            // only logged.
            frameworkAccess.call(transition, "setNoAnimation", new Class[]{frameworkAccess.wc}, framework);
        } catch (Exception e) {
            log.accept("BACK_CLOSE_NO_ANIMATION_FAILED " + FrameworkAccess.reason(e));
        }
        // The close is posted, so the session is checked again when it runs. Closing is the
        // fallback when returning to a linked task fails.
        handler.post(() -> {
            if (active == current && !current.restoring
                    && !returnFromTask(current)) {
                close(current);
            }
        });
        return true;
    }
    private void close(Session s) {
        // Repeated close requests do nothing once closing has started.
        if (!visible(s) || s.restoring || s.closing) return;
        log.accept("CLOSE_REQUEST source=control-or-switch task=" + s.taskId);
        rememberOrientation(s);
        // The engine flag is copied onto the session here, so later changes to it don't affect
        // this close.
        s.endOnClose = endOnClose;
        s.closing = true;
        s.fullTransition = true;
        s.entering = false;
        handler.post(this::updateContinuation);
        visibility(s, false);
    }
    private void changeForm(Session s, String mode) throws Exception {
        switch (mode) {
            case "normal", "mini" -> state(s, mode);
            case "full" -> fullscreen(s);
            case "restore-mini" -> restoreMini(s);
            case "closed" -> close(s);
            default -> throw new IllegalArgumentException("unknown window form");
        }
    }
    private void visibility(Session s, boolean show) {
        visibility(s, show, null);
    }

    private void visibility(Session s, boolean show, Runnable afterHide) {
        // Any later increase of animationRev makes this callback stop at its next frame.
        int revision = ++s.animationRev;
        s.transitioning = true;
        Geometry.Placement target = s.placement;
        // A hide starts from the current opacity and bar alpha, so a window that is already faded
        // doesn't jump back to full.
        float sourceAlpha = show ? 1f : s.opacity;
        float sourceBar = show ? 1f : s.barAlpha;
        // 240 ms in nanoseconds, times the animator duration scale. A scale of 0.5 gives
        // 120_000_000, and a scale of 0 gives 0, which completes on the first frame.
        long duration = Math.max(0, Math.round(
                240_000_000f * Settings.Global.getFloat(context.getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        ));
        report(show ? "APPEARING" : "CLOSING");
        frames.postFrameCallback(new Choreographer.FrameCallback() {
            long began = -1;
            long last = -1;
            long maxGap;
            int callbacks;
            @Override public void doFrame(long now) {
                // A callback for a hidden, restoring or superseded session ends without
                // rescheduling itself.
                if (!visible(s) || s.restoring || revision != s.animationRev) return;
                try {
                    synchronized (lock) {
                        // 屏幕挂起、旋转中或被呈现层接管时暂停计时，恢复后顺延而不补播中间帧。
                        if (s.screenSuspended || s.rotation.active()
                                || frameworkAccess.presentationLeashed(s.task)) {
                            if (began >= 0 && last >= 0) began += now - last;
                            last = now;
                            frames.postFrameCallback(this);
                            return;
                        }
                        if (began < 0) began = now;
                        if (last >= 0) maxGap = Math.max(maxGap, now - last);
                        last = now;
                        float raw = duration == 0 ? 1f : Math.min(1f, (now - began) / (float) duration);
                        // A hide runs the curve backwards from 1 to 0.
                        float volume = show ? raw : 1f - raw;
                        float factor = modeCurve.getInterpolation(volume);
                        MotionStyle.Visibility step = MotionStyle.visibility(target, factor);
                        // Showing keeps the target placement and only fades in. Only hiding moves
                        // the window.
                        s.placement = show ? target : step.placement();
                        s.opacity = sourceAlpha * step.alpha();
                        s.barAlpha = sourceBar * step.alpha();
                        renderFrame(s);
                        callbacks++;
                        frameReport(show ? "APPEARING" : "CLOSING");
                        if (raw < 1f) {
                            frames.postFrameCallback(this);
                            return;
                        }
                    }
                    log.accept("VISIBILITY_END show=" + show
                            + " callbacks=" + callbacks
                            + " maxCallbackGapMs=" + maxGap / 1_000_000f);
                    if (show) {
                        s.entering = false;
                        s.transitioning = false;
                        s.placement = target;
                        completeEntryInput(s);
                        report("APPEARED");
                    } else if (afterHide != null) {
                        afterHide.run();
                    } else {
                        finishGroup(s, false, "小窗退出动画完成");
                    }
                } catch (Throwable failure) {
                    failure(s, failure);
                }
            }
        });
    }

    private void settleNewDefault(Session old, Session replacement) throws Exception {
        // The same session or token needs no settling.
        if (old == null || old == replacement || old.token.equals(replacement.token)) return;
        if ("mini".equals(old.frame)) {
            old.parked = false;
            old.opacity = 1f;
            pinned = old;
            renderFrame(old);
            return;
        }
        if (WindowPolicy.autoMini(autoMinimizeOnOpen,
                old != replacement, old.token.equals(replacement.token), old.frame,
                pinned != null && pinned != old && live(pinned)
                        && "mini".equals(pinned.frame))) {
            // A stale mini session is finished before the old default session takes the mini slot.
            if (pinned != null && pinned != old) finishGroup(pinned, false, "清理失效迷你窗");
            endCover(old);
            old.parked = false;
            old.opacity = 1f;
            old.entering = false;
            old.closing = false;
            pinned = old;
            state(old, "mini");
            return;
        }
        finishGroup(old, false, "替换默认窗");
    }

    /**
     * Moves s into the slot for next and returns the session it displaces, which the caller must
     * finish, or null.
     */
    private Session occupySlot(Session s, String next) {
        if ("normal".equals(next) && s == pinned) {
            Session old = active;
            active = s;
            pinned = null;
            return old;
        }
        if ("mini".equals(next) && s == active) {
            Session old = pinned;
            pinned = null;
            return old;
        }
        return null;
    }

    private void state(Session s, String state) throws Exception {
        // Form changes are ignored while the entry animation runs.
        if (s.entering) return;
        if ("normal".equals(state) && s.decoration != null) s.decoration.enableDim();
        Session conflict = occupySlot(s, state);
        if (conflict != null) {
            finishGroup(conflict, false, "替换" + ("mini".equals(state) ? "迷你窗" : "默认窗"));
        }
        // Leaving mini starts the bar from alpha 0. Mini targets bar alpha 0, and the other forms
        // target 1.
        float oldAlpha = "mini".equals(s.frame) ? 0f : s.barAlpha;
        // The position of an edge-hidden window is off screen, so it is not saved as the mini
        // position.
        if ("mini".equals(s.frame) && !s.edgeHidden) s.miniPlacement = s.placement;
        s.edgeHidden = false;
        s.frame = state;
        s.animationRev++;
        s.fullTransition = false;
        s.radiusFactor = 1;
        Geometry.Placement start = s.placement;
        // Without a placement there is nothing to animate from, so the state is applied directly.
        if (start == null) {
            refresh(s);
            report("STATE");
            return;
        }
        Rect safe = new Rect();
        synchronized (lock) {
            safe.set(safeArea(frameworkAccess.call(s.task, "getDisplayContent"), false));
        }
        float margin = s.placementMargin;
        Geometry.Placement target = normalForIme(s);
        if ("mini".equals(state)) {
            if (s.miniPlacement == null) {
                target = Geometry.miniTopRight(start, s.defaultScale,
                        safe.left, safe.top, safe.right, safe.bottom,
                        margin, s.miniLarge);
            } else {
                target = Geometry.resizeMini(s.miniPlacement, s.defaultScale,
                        safe.left, safe.top, safe.right, safe.bottom,
                        margin, s.miniLarge);
            }
            s.miniPlacement = target;
        }
        animate(s, start, target, false, oldAlpha,
                "mini".equals(state) ? 0f : 1f);
    }

    private void hideMini(Session s, Geometry.Placement mini, int side, float y, Rect safe,
                          float margin) throws Exception {
        // The stored mini placement is the docked on-screen one, so restoreMini brings the window
        // back there.
        float miniH = mini.height() * mini.scale();
        float miniW = mini.width() * mini.scale();
        float top = Math.max(safe.top + margin, Math.min(y, safe.bottom - margin - miniH));
        s.miniPlacement = new Geometry.Placement(mini.width(), mini.height(), mini.scale(),
                side < 0 ? safe.left + margin : safe.right - margin - miniW, top);
        s.edgeHidden = true;
        s.edgeSide = side;
        animate(s, mini, Geometry.offscreen(s.miniPlacement, side, 0,
                        s.displayW, margin), false,
                0f, 0f);
        log.accept("MINI_EDGE_HIDE task=" + s.taskId + " side=" + side);
    }

    private void restoreMini(Session s) throws Exception {
        Geometry.Placement restored = s.miniPlacement;
        // With no saved mini placement there is nowhere to restore to.
        if (restored == null) return;
        s.animationRev++;
        s.edgeHidden = false;
        animate(s, s.placement, restored, false, 0f, 0f);
        log.accept("MINI_EDGE_RESTORE task=" + s.taskId + " side=" + s.edgeSide);
    }

    private void resizeMini(Session s) throws Exception {
        synchronized (lock) {
            Geometry.Placement source = s.placement;
            if (source == null) return;
            Rect safe = safeArea(frameworkAccess.call(s.task, "getDisplayContent"), false);
            float margin = s.placementMargin;
            // Each call switches between the large and small mini size.
            s.miniLarge = !s.miniLarge;
            s.animationRev++; s.radiusFactor = 1f;
            Geometry.Placement target = Geometry.resizeMini(source, s.defaultScale, safe.left,
                    safe.top, safe.right, safe.bottom, margin, s.miniLarge);
            s.miniPlacement = target;
            animate(s, source, target, false, 0f, 0f);
        }
    }
    private void fullscreen(Session s) throws Exception {
        rememberOrientation(s);
        Geometry.Placement source = s.placement;
        Rect bounds;
        synchronized (lock) {
            bounds = new Rect((Rect) frameworkAccess.call(
                    frameworkAccess.call(s.task, "getDisplayContent"), "getBounds"));
        }
        // This is a fit scale: bounds 1080x2400 with source 1080x1920 give min(1.0, 1.25) = 1,
        // placed at left 0, top 240.
        float scale = Math.min(bounds.width() / (float) source.width(),
                bounds.height() / (float) source.height());
        Geometry.Placement target = new Geometry.Placement(source.width(), source.height(), scale,
                bounds.centerX() - source.width() * scale / 2f,
                bounds.centerY() - source.height() * scale / 2f);
        // The cover spans the full display bounds at scale 1.
        beginCover(s, source, new Geometry.Placement(bounds.width(), bounds.height(), 1f,
                bounds.left, bounds.top), true);
        s.fullTransition = true;
        s.animationRev++;
        animate(s, source, target, true, "mini".equals(s.frame) ? 0f : s.barAlpha, 0f);
    }
}
