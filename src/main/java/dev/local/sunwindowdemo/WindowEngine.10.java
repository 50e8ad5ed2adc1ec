package dev.local.sunwindowdemo;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.SurfaceControl;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

final class WindowEngine {
    private volatile List<Session> sessions = List.of();
    private volatile Session active;
    private volatile SwitchStart pendingStart;
    private BackPreparation backPreparation;
    private Context context;
    private Choreographer frames;
    private Handler handler;
    private Object lock;
    final FrameworkAccess a;
    private final Consumer<String> log;

    void displayTransitionCollecting(Object transition, Object dc) {
        if (lock == null || handler == null || !a.dc.isInstance(dc)) return;
        try {
            synchronized (lock) {
                for (Session session : sessions) {
                    // add() is last in the chain, so a transition is recorded only after every
                    // other check passes. On a duplicate it returns false, which skips a second
                    // hide and a second end listener.
                    if (!visible(session) || session.restoring || session.parked || session.closing
                            || session.fullTransition
                            || a.call(session.task, "getDisplayContent") != dc
                            || !(Boolean) a.call(transition, "isCollecting")
                            || !session.rotationTransitions.add(transition)) continue;
                    beginRotation(session);
                    try {
                        a.call(transition, "addTransitionEndedListener",
                                new Class<?>[]{Runnable.class}, new Object[]{
                                        (Runnable) () -> handler.post(() -> {
                                            synchronized (lock) {
                                                session.rotationTransitions.remove(transition);
                                                // Runs on the handler under the lock, like every
                                                // other rotation step, and probes without delay.
                                                queueRotationProbe(session, 0);
                                            }
                                        })});
                    } catch (Exception e) {
                        // Without an end listener nothing would ever remove this entry.
                        // probeRotation treats a non-empty set as unstable, which would hold the
                        // task hidden until the timeout.
                        session.rotationTransitions.remove(transition);
                        log.accept("ROTATION_END_LISTENER_UNAVAILABLE " + FrameworkAccess.reason(e));
                    }
                }
            }
        } catch (Throwable t) {
            log.accept("ROTATION_HIDE_FAILED " + FrameworkAccess.reason(t));
        }
    }

    void displayConfigurationChanging(Object dc, Configuration config) {
        // Read once so the null check and the synchronized block use the same object.
        Object lock = this.lock;
        if (lock == null || handler == null || config == null) return;
        try {
            synchronized (lock) {
                for (Session session : sessions) {
                    if (!visible(session) || session.restoring || session.parked || session.closing
                            || session.fullTransition
                            || a.call(session.task, "getDisplayContent") != dc) continue;
                    Object before = a.windowConfig(dc, true);
                    Object after = a.field(config, "windowConfiguration");
                    int rotationBefore = a.integer(before, "getRotation");
                    int rotationAfter = a.integer(after, "getRotation");
                    Rect beforeBounds = (Rect) a.call(before, "getBounds");
                    Rect afterBounds = (Rect) a.call(after, "getBounds");
                    // A rotation change counts only when both rotations are non-negative. A bounds
                    // change counts only when the new bounds are not empty.
                    if ((rotationBefore != rotationAfter && rotationBefore >= 0 && rotationAfter >= 0)
                            || (!beforeBounds.equals(afterBounds) && !afterBounds.isEmpty())) {
                        beginRotation(session);
                    }
                }
            }
        } catch (Throwable t) {
            log.accept("ROTATION_CONFIG_GUARD_FAILED " + FrameworkAccess.reason(t));
        }
    }

    private void beginRotation(Session session) {
        try {
            // A normal frame without a cover gets one at its current placement before the task is
            // hidden.
            if ("normal".equals(session.frame) && session.placement != null && session.cover == null)
                beginCover(session, session.placement, session.placement, false);
            if (session.rotationMask != null && session.rotationMask.holding()) {
                session.rotationMask.hide();
            } else {
                TaskVisibilityGuard previous = session.rotationMask;
                TaskVisibilityGuard guard = new TaskVisibilityGuard(a, session.task);
                guard.hide();
                session.rotationMask = guard;
                // The new guard already hides the task before the old one hands over to it, so
                // there is no gap in which the task shows.
                if (previous != null) previous.continueWith(guard);
            }
            session.rotation.begin(SystemClock.elapsedRealtime());
            // Makes probeRotation wait for a fresh layout before revealing.
            session.geometryDirty = true;
            if (session.decoration != null) session.decoration.hide(session.task);
            frameReport("ROTATION_HIDDEN");
            queueRotationProbe(session, 32);
            log.accept("ROTATION_HIDDEN task=" + session.taskId + " frame=" + session.frame);
        } catch (Throwable t) {
            rotationFailure(session, t);
        }
    }

    private void queueRotationProbe(Session session, long delay) {
        // At most one probe is pending per session. No probe runs while fading, because the frame
        // callbacks drive the fade.
        if (session.rotationProbeQueued || !session.rotation.active() || session.rotation.fading()) return;
        session.rotationProbeQueued = true;
        handler.postDelayed(() -> {
            synchronized (lock) {
                // Cleared before probing so probeRotation can queue its next attempt.
                session.rotationProbeQueued = false;
                probeRotation(session);
            }
        }, delay);
    }

    /**
     * Zero while a mask, park, restore or suspension hides the task. Otherwise opacity is scaled
     * by the rotation fade, e.g. opacity 0.8 with fade alpha 0.5 gives 0.4.
     */
    private float presentationAlpha(Session session) {
        if (session.parked || session.restoring || session.screenSuspended
                || (session.startMask != null && session.startMask.holding())
                || (session.cover != null && session.cover.mask.holding())) return 0;
        return session.opacity * session.rotation.alpha(SystemClock.elapsedRealtime());
    }

    /**
     * Priority is rotation mask, then start mask, then cover mask. When none holds, the start mask
     * is returned as is, which may be null or not holding.
     */
    private TaskVisibilityGuard presentationMask(Session session) {
        if (session.rotationMask != null && session.rotationMask.holding())
            return session.rotationMask;
        if (session.startMask != null && session.startMask.holding()) return session.startMask;
        if (session.cover != null && session.cover.mask.holding()) return session.cover.mask;
        return session.startMask;
    }

    private void probeRotation(Session s) {
        if (!s.rotation.active() || s.rotation.fading()) return;
        try {
            if (!sessions.contains(s) || s.restoring) {
                s.rotation.clear();
                return;
            }
            // A replaced or detached task ends the guard without revealing it.
            if (find(s.taskId) != s.task || !a.bool(s.task, "isAttached")) {
                endRotation(s, false);
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // With the screen off or the keyguard up, the wait is deferred and checked again in
            // 250 ms.
            if (s.screenSuspended || !context.getSystemService(PowerManager.class).isInteractive()
                    || context.getSystemService(KeyguardManager.class).isKeyguardLocked()) {
                s.rotation.defer(now);
                queueRotationProbe(s, 250);
                return;
            }
            boolean startMaskHolding = s.startMask != null && s.startMask.holding();
            Object dc = a.call(s.task, "getDisplayContent");
            if (dc == null) {
                endRotation(s, false);
                return;
            }
            Object controller = a.field(s.task, "mTransitionController");
            boolean hierarchyChanging = a.presentationLeashed(s.task)
                    || (Boolean) a.call(controller, "inTransition",
                    new Class<?>[]{a.wc}, dc);
            boolean displayChanging = a.bool(dc, "isRotationChanging");
            Rect bounds = new Rect((Rect) a.call(dc, "getBounds"));
            Rect safe = safeArea(dc);
            int rotation = a.integer(dc, "getRotation");
            boolean stable = !startMaskHolding && !hierarchyChanging && !displayChanging
                    && s.rotationTransitions.isEmpty();
            // The timeout reveals the task even while the display is still unstable, but never
            // while the start mask holds it.
            if (s.rotation.expired(now) && !startMaskHolding) {
                log.accept("ROTATION_TIMEOUT_VISIBLE task=" + s.taskId);
                endRotation(s, true);
                return;
            }
            // sample gets a key of rotation, bounds and safe area. The fade starts only once it
            // reports the display settled; otherwise the check is retried in 32 ms.
            if (!s.rotation.sample(now, stable, rotation + "/" + bounds + "/" + safe)) {
                queueRotationProbe(s, 32);
                return;
            }
            if (visible(s)) {
                refresh(s);
                Geometry.Placement placement = s.placement;
                // Reveal waits until geometryDirty, set in beginRotation, is clear and the
                // placement size matches the task bounds.
                if (s.geometryDirty || placement == null || !new Rect(0, 0, placement.width(),
                        placement.height()).equals(a.call(s.task, "getBounds"))) {
                    queueRotationProbe(s, 32);
                    return;
                }
            }
            if (s.rotationMask != null) s.rotationMask.transfer();
            int generation = s.rotation.startFade(SystemClock.elapsedRealtime());
            renderFrame(s);
            frameReport("ROTATION_APPEARING");
            frames.postFrameCallback(new Choreographer.FrameCallback() {
                @Override
                public void doFrame(long frameTimeNanos) {
                    synchronized (lock) {
                        // startFade hands out a new generation each time. A callback from an
                        // earlier fade, or one still queued after clear, stops here instead of
                        // driving the alpha twice.
                        if (!s.rotation.active() || s.rotation.generation() != generation) return;
                        try {
                            if (!sessions.contains(s) || s.restoring) {
                                s.rotation.clear();
                                return;
                            }
                            long frameNow = SystemClock.elapsedRealtime();
                            // If the task is suspended or taken under an animation leash mid-fade,
                            // it is hidden again and the rotation wait starts over.
                            if (s.screenSuspended
                                    || a.presentationLeashed(s.task)) {
                                beginRotation(s);
                                return;
                            }
                            renderFrame(s);
                            frameReport("ROTATION_APPEARING");
                            // Drawing continues each frame until the fade alpha reaches 1. Then
                            // the rotation is cleared and a final frame is drawn.
                            if (s.rotation.alpha(frameNow) < 1) {
                                frames.postFrameCallback(this);
                            } else {
                                s.rotation.clear();
                                renderFrame(s);
                                report("ROTATION_VISIBLE");
                            }
                        } catch (Throwable t) {
                            rotationFailure(s, t);
                        }
                    }
                }
            });
        } catch (Throwable t) {
            rotationFailure(s, t);
        }
    }

    /**
     * Clearing the rotation state first makes any queued probe or frame callback return early.
     */
    private void endRotation(Session session, boolean revealVisual) {
        session.rotation.clear();
        session.rotationTransitions.clear();
        if (session.rotationMask != null) {
            try {
                if (session.rotationMask.holding()) session.rotationMask.transfer();
                // Without reveal the mask is released at alpha 0, so the task stays hidden.
                session.rotationMask.afterTransaction(revealVisual ? presentationAlpha(session) : 0);
            } catch (Throwable t) {
                log.accept("ROTATION_RELEASE_FAILED " + FrameworkAccess.reason(t));
            }
        }
        if (revealVisual) {
            try {
                a.opacity(session.task, presentationAlpha(session));
                // While an animation leash is in place, only the task surface alpha is set.
                // refresh and renderFrame run only when there is no leash.
                if (!a.presentationLeashed(session.task)) {
                    refresh(session);
                    renderFrame(session);
                } else {
                    try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
                        SurfaceControl leash = (SurfaceControl) a.field(
                                session.task, "mSurfaceControl");
                        if (leash != null && leash.isValid())
                            transaction.setAlpha(leash, presentationAlpha(session)).apply();
                    }
                }
                frameReport("ROTATION_VISIBLE");
            } catch (Throwable t) {
                log.accept("ROTATION_VISIBLE_FAILED " + FrameworkAccess.reason(t));
            }
        }
    }

    private void rotationFailure(Session session, Throwable t) {
        log.accept("ROTATION_GUARD_FAILED " + FrameworkAccess.reason(t));
        // Failures reveal the task, so an error cannot leave it hidden.
        endRotation(session, true);
    }

    void collected(Object transition, Object container) {
        if (sessions.isEmpty()) return;
        // Runs without the lock, over whichever sessions list is current.
        for (Session session : sessions) {
            if (suppressTransition(session) && belongsTo(container, session.task)) {
                try {
                    a.call(transition, "setNoAnimation",
                            new Class<?>[]{a.wc}, container);
                } catch (Exception e) {
                    log.accept("NO_ANIMATION_FAILED " + FrameworkAccess.reason(e));
                }
                // Only the first matching session marks the container, so it is never marked
                // twice.
                return;
            }
        }
    }

    private boolean belongsTo(Object container, Object ancestor) {
        if (container == ancestor) return true;
        if (container == null) return false;
        try {
            return (Boolean) a.call(container, "isDescendantOf",
                    new Class<?>[]{a.wc}, ancestor);
        } catch (Exception ignored) {
            return false;
        }
    }

    void transitionReady(Object controller) {
        if (lock == null || sessions.size() < 2) return;
        try {
            synchronized (lock) {
                Session session = active;
                if (session == null || session.restoring || session.closing
                        || session.fullTransition || pendingStart != null) return;
                // An active task with no running activity is left by returning from it.
                if (a.call(session.task, "topRunningActivity") == null)
                    returnFromTask(session, true);
            }
        } catch (Exception e) {
            log.accept("LINKED_READY_FAILED " + FrameworkAccess.reason(e));
        }
    }

    void transitionBuilt(Object transition, Object info, SurfaceControl.Transaction finish) {
        if (lock == null || (sessions.isEmpty() && backPreparation == null)) return;
        try {
            synchronized (lock) {
                List<?> targets = (List<?>) a.field(transition, "mTargets");
                List<?> changes = (List<?>) a.call(info, "getChanges");
                // Targets and changes are matched by position below. When the counts differ that
                // pairing cannot hold, so the transition is left untouched.
                if (targets.size() != changes.size()) return;
                SurfaceControl.Transaction liveStart = (SurfaceControl.Transaction)
                        a.field(transition, "mStartTransaction");
                BackPreparation back = backPreparation;
                if (back != null) {
                    for (int i = 0; i < targets.size(); i++) {
                        Object container = a.field(targets.get(i), "mContainer");
                        Object change = changes.get(i);
                        if (!belongsTo(container, back.task)) continue;
                        SurfaceControl leash = (SurfaceControl) a.call(change, "getLeash");
                        back.mask.inTransaction(liveStart, leash);
                        back.mask.inTransaction(finish, leash);
                        Runnable repair = () -> repairBackMask(back);
                        // Each commit of either transaction re-applies the back mask on the
                        // handler.
                        liveStart.addTransactionCommittedListener(handler::post, repair::run);
                        finish.addTransactionCommittedListener(handler::post, repair::run);
                    }
                }
                Session committingFocus = active;
                // Captured now because active may change before this transition ends.
                if (committingFocus != null && "normal".equals(committingFocus.frame)
                        && (Boolean) a.call(transition, "isCollecting")) {
                    try {
                        a.call(transition, "addTransitionEndedListener",
                                new Class<?>[]{Runnable.class}, new Object[]{
                                        (Runnable) () -> handler.post(() -> repairNormalFocus(committingFocus))});
                    } catch (Exception e) {
                        log.accept("FOCUS_END_LISTENER_SKIPPED " + FrameworkAccess.reason(e));
                    }
                }
                ArrayList<Object> retained = new ArrayList<>();
                for (Session session : sessions) {
                    if (!suppressTransition(session)) continue;
                    TaskVisibilityGuard presentationGuard = presentationMask(session);
                    boolean linkedChange = false;
                    for (int i = 0; i < targets.size(); i++) {
                        Object container = a.field(targets.get(i), "mContainer");
                        Object change = changes.get(i);
                        if (!belongsTo(container, session.task)) continue;
                        linkedChange = true;
                        // Only the task's own change can be retained; descendant changes are
                        // always flagged and masked.
                        if (container == session.task && steadyMiniChange(session, transition, change, targets))
                            retained.add(change);
                        // OR keeps the flags already set.
                        a.call(change, "setFlags", new Class<?>[]{int.class},
                                a.integer(change, "getFlags") | a.noAnimationFlag);
                        SurfaceControl leash = (SurfaceControl) a.call(change, "getLeash");
                        if (presentationGuard != null && presentationGuard.holding()) {
                            presentationGuard.inTransaction(liveStart, leash);
                            presentationGuard.inTransaction(finish, leash);
                        } else if (session.parked && leash != null && leash.isValid()) {
                            liveStart.setAlpha(leash, 0);
                            finish.setAlpha(leash, 0);
                            finish.addTransactionCommittedListener(handler::post, () -> {
                                synchronized (lock) {
                                    try (SurfaceControl.Transaction revealed = new SurfaceControl.Transaction()) {
                                        if (leash.isValid()) revealed.setAlpha(leash, 1);
                                        Session current = sessionFor(session.task);
                                        SurfaceControl root = (SurfaceControl) a.field(session.task, "mSurfaceControl");
                                        if (current != null && root != null && root.isValid())
                                            revealed.setAlpha(root, presentationAlpha(current));
                                        revealed.apply();
                                    } catch (Exception e) {
                                        failure(session, e);
                                    }
                                }
                                repairTransition(session, presentationGuard);
                            });
                        }
                    }
                    // The task root stays at alpha 0 through both transactions while parked or
                    // masked.
                    if (session.parked || (presentationGuard != null && presentationGuard.holding())) {
                        SurfaceControl root = (SurfaceControl) a.field(session.task, "mSurfaceControl");
                        if (root != null && root.isValid()) {
                            liveStart.setAlpha(root, 0);
                            finish.setAlpha(root, 0);
                        }
                    }
                    // The final presentation goes into finish only when the task is shown and no
                    // mask holds it.
                    if (linkedChange && !session.restoring && !session.parked
                            && !session.screenSuspended && session.placement != null
                            && (presentationGuard == null || !presentationGuard.holding())) {
                        Rect parent = (Rect) a.call(session.parent, "getBounds");
                        // Without a previous crop, the whole placement from the origin is used.
                        Rect crop = session.lastSurfaceCrop == null
                                ? new Rect(0, 0, session.placement.width(), session.placement.height())
                                : session.lastSurfaceCrop;
                        float radius = surfaceRadius(session, session.placement, crop);
                        a.presentation(session.task, finish, session.placement,
                                parent, crop, radius, presentationAlpha(session));
                    }
                    if (linkedChange || (presentationGuard != null && presentationGuard.holding())) {
                        liveStart.addTransactionCommittedListener(handler::post,
                                () -> repairTransition(session, presentationGuard));
                        finish.addTransactionCommittedListener(handler::post,
                                () -> repairTransition(session, presentationGuard));
                    }
                }
                // Removal waits until after the loop because targets and changes are paired by
                // index. Nothing is removed when every change was retained, so a steady-only
                // transition keeps all its changes.
                if (!retained.isEmpty() && retained.size() < changes.size()) {
                    changes.removeAll(retained);
                    log.accept("MINI_STEADY_TRANSITION_RETAINED count=" + retained.size());
                }
            }
        } catch (Throwable t) {
            log.accept("LINKED_TX_FAILED " + FrameworkAccess.reason(t));
        }
    }

    private boolean steadyMiniChange(Session session, Object transition, Object change,
                                     List<?> targets) {
        try {
            int type = (Integer) a.field(transition, "mType");
            // Only transition types 1 through 4 count.
            boolean navigationType = type >= 1 && type <= 4;
            boolean presentationBusy = session.entering || session.closing
                    || session.restoring || session.parked || session.screenSuspended
                    || session.transitioning || session.fullTransition
                    || session.geometryDirty || pendingStart != null
                    || (session.startMask != null && session.startMask.holding())
                    || a.bool(
                    a.field(session.task, "mSurfaceAnimator"), "hasLeash");
            boolean activityChange = false;
            for (Object other : targets) {
                Object container = a.field(other, "mContainer");
                // Any other target inside the task counts as an activity change.
                if (container != session.task && belongsTo(container, session.task)) {
                    activityChange = true;
                    break;
                }
            }
            Object display = a.call(session.task, "getDisplayContent");
            Object top = a.call(session.task, "topRunningActivity");
            Rect taskBounds = (Rect) a.call(session.task, "getBounds");
            Rect displayBounds = display == null ? null
                    : (Rect) a.call(display, "getBounds");
            boolean geometry = session.placement != null && displayBounds != null
                    && top != null && session.displayW == displayBounds.width()
                    && session.displayH == displayBounds.height()
                    && new Rect(0, 0, session.placement.width(), session.placement.height()).equals(taskBounds)
                    && Objects.equals(session.safeBounds, safeArea(display))
                    && Objects.equals(session.miniBounds, safeArea(display, false))
                    && ((session.orientationBaseline && top == session.orientationActivity)
                    || WindowPolicy.landscape(a.integer(top,
                    "getRequestedOrientation"), session.landscape) == session.landscape)
                    && session.placement.width() > session.placement.height() == session.landscape
                    && a.call(change, "getStartAbsBounds")
                    .equals(a.call(change, "getEndAbsBounds"));
            return WindowPolicy.steadyMiniTransition(visible(session) && "mini".equals(session.frame)
                            && navigationType, presentationBusy, a.integer(change, "getMode"),
                    geometry, a.integer(change, "getStartRotation") ==
                            a.integer(change, "getEndRotation"),
                    activityChange, a.call(change, "getSnapshot") != null);
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    private void repairTransition(Session session, TaskVisibilityGuard guard) {
        try {
            synchronized (lock) {
                Session current = sessionFor(session.task);
                if (guard != null) {
                    TaskVisibilityGuard currentGuard =
                            current == null ? null : presentationMask(current);
                    // A newer guard that still holds takes over. Otherwise this guard is released
                    // at the session's alpha, or at 1 when the session is gone.
                    if (currentGuard != null && currentGuard != guard
                            && currentGuard.holding()) guard.continueWith(currentGuard);
                    else guard.afterTransaction(current == null ? 1 : presentationAlpha(current));
                }
                if (current != null && !current.restoring
                        && !a.animating(current.task))
                    renderFrame(current);
            }
        } catch (Throwable t) {
            // A late commit for a session that was already removed is only logged.
            if (sessions.contains(session)) failure(session, t);
            else log.accept("LINKED_LATE_TX_FAILED " + FrameworkAccess.reason(t));
        }
    }

    void beforeBackInner(Object task, Object transition) {
        Session session = sessionFor(task);
        if (session == null || !session.backRequested || session.restoreForeground
                || transition == null) return;
        // Marks the task's changes as not animated before requesting the transition.
        collected(transition, task);
        requesting(transition, task);
    }
}
