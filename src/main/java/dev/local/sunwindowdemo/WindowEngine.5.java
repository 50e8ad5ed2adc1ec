package dev.local.sunwindowdemo;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

final class WindowEngine {
    private volatile Session active;
    private Object atm;
    private WindowAudio audio;
    private Handler handler;
    private Object lock;
    private volatile long openGeneration;
    private volatile SwitchStart pendingStart;
    private volatile Session pinned;
    private volatile boolean recovering;
    private Object root;
    private Object wms;
    /**
     * Starts as an empty immutable list, so contains checks never see null.
     */
    private volatile List<Session> sessions = List.of();
    final FrameworkAccess a;
    private final Consumer<String> log;
    final EntryTrace trace;

    private void activate(Session next, Geometry.Placement target) throws Exception {
        if (recovering || next.restoring || !sessions.contains(next)) {
            throw new IllegalStateException("关联任务已退出");
        }
        if (screenBlocked()) throw new IllegalStateException("解锁后再切换小窗");
        next.screenSuspended = false;
        Session outgoing = active;
        // The dim layer moves across only when both sessions are in the normal frame and the
        // outgoing one is decorated and not screen-suspended; otherwise the next session enables
        // its own dim.
        boolean handoff = outgoing != null && outgoing != next
                && "normal".equals(outgoing.frame) && "normal".equals(next.frame)
                && outgoing.decoration != null && !outgoing.screenSuspended;
        if (next.decoration == null) next.decoration = new TaskDecoration(a);
        if (handoff) outgoing.decoration.transferDimTo(next.decoration, next.task);
        else next.decoration.enableDim();
        // The outgoing exit duration becomes the entry delay of the next cover, so the new window
        // waits for the old one to finish leaving; a parked or identical outgoing gives 0.
        long exitDelay = outgoing != null && outgoing != next && !outgoing.parked
                ? exitCover(outgoing) : 0L;
        endCover(next);
        if (outgoing != null && outgoing != next) {
            rememberOrientation(outgoing);
            outgoing.animationRev++;
            outgoing.transitioning = false;
            outgoing.entering = false;
            outgoing.fullTransition = false;
            outgoing.parked = true;
            outgoing.opacity = 0f;
            a.call(outgoing.task, "setFocusable", new Class[]{boolean.class}, false);
            if (outgoing.decoration != null) outgoing.decoration.hide(outgoing.task);
            a.opacity(outgoing.task, 0f);
        }
        next.parked = false;
        next.closing = false;
        next.returning = false;
        next.backRequested = false;
        next.backComplete = false;
        next.frame = "normal";
        next.edgeHidden = false;
        next.edgeBarDragging = false;
        next.animationRev++;
        next.entering = true;
        next.entryStarted = false;
        next.entryFade = true;
        next.transitioning = true;
        next.fullTransition = false;
        next.presented = false;
        next.opacity = 0f;
        next.barAlpha = 0f;
        // From here on active points at next, including when the framework calls below throw.
        active = next;
        // Layout stays deferred until the finally block, so a throw from the windowing-mode check
        // still resumes layout.
        a.call(atm, "deferWindowLayout");
        try {
            prepareGeometry(next);
            if (next.decoration == null) next.decoration = new TaskDecoration(a);
            beginCover(next, next.placement, next.placement, false);
            Object first = a.call(next.task, "topRunningActivity");
            Object firstWindow = first == null ? null : a.call(
                    first, "findMainWindow", new Class[]{boolean.class}, false);
            if (firstWindow != null && a.bool(firstWindow, "isDrawn")
                    && coverConfigurationMatches(next, firstWindow)) next.coverDrawn = true;
            if (next.cover != null) {
                next.cover.delayEntry(exitDelay);
                if (handoff) next.cover.continuousDim();
            }
            frameReport("LINKED_TOUCH_GUARD");
            a.opacity(next.task, 0f);
            a.call(next.task, "setFocusable", new Class[]{boolean.class}, true);
            a.call(next.task, "setForceTranslucent", new Class[]{boolean.class}, true);
            // 5 is the freeform windowing mode
            a.call(next.task, "setWindowingMode", new Class[]{int.class}, 5);
            a.call(next.task, "setAlwaysOnTop", new Class[]{boolean.class}, true);
            // Bounds take the placement's unscaled size at the origin; placement x, y and scale
            // are not applied here.
            a.call(next.task, "setBounds", new Class[]{Rect.class},
                    new Rect(0, 0, next.placement.width(), next.placement.height()));
            // The mode is read back after being set because the task may not accept freeform; the
            // throw happens inside the try, so continueWindowLayout still runs.
            if (a.integer(next.task, "getWindowingMode") != 5) {
                throw new IllegalStateException("关联任务未进入 freeform");
            }
            a.call(wms, "requestTraversal");
        } finally {
            a.call(atm, "continueWindowLayout");
        }
    }

    private boolean returnFromTask(Session from) { return returnFromTask(from, false); }

    private boolean returnFromTask(Session from, boolean cancelled) {
        // A repeated call while this return is already under way reports success without starting
        // a second one.
        if (active == from && from.returning) return true;
        if (active != from || recovering || from.restoring || from.closing
                || pendingStart != null) return false;
        try {
            synchronized (lock) {
                Session target = returnTarget(from);
                if (target == null) return false;
                Geometry.Placement geometry = from.placement;
                Runnable change = new Runnable() {
                    @Override public void run() {
                        try {
                            synchronized (lock) {
                                if (active != from || recovering) return;
                                if (screenBlocked()) {
                                    // Retries every 250 ms until the screen is free, and stops
                                    // once from is no longer active or recovery has begun.
                                    handler.postDelayed(this, 250L);
                                    return;
                                }
                                if (!live(target)) {
                                    throw new IllegalStateException("主应用任务已结束");
                                }
                                // Liveness is sampled before activate so a dead source is retired
                                // only after the target is in front.
                                boolean retained = live(from);
                                from.parked = true;
                                from.returning = false;
                                from.closing = false;
                                from.fullTransition = false;
                                activate(target, geometry);
                                a.call(target.task, "moveToFront",
                                        new Class[]{String.class}, "NativeComplements-return");
                                a.call(root, "ensureActivitiesVisible");
                                a.call(root, "resumeFocusedTasksTopActivities");
                                focusExpanded(target);
                                renderFrame(target);
                                if (!retained) retire(from);
                                log.accept("LINKED_RETURN from=" + from.taskId + " to="
                                        + target.taskId + " retained=" + retained);
                                report("LINKED_RETURN");
                            }
                        } catch (Throwable error) {
                            recover("关联小窗返回失败：" + FrameworkAccess.reason(error));
                        }
                    }
                };
                exitCover(from);
                from.returning = true;
                from.closing = true;
                from.fullTransition = true;
                from.entering = false;
                if (cancelled || !live(from)) {
                    from.parked = true;
                    from.opacity = 0f;
                    if (from.decoration != null) from.decoration.hideHandle(from.task);
                    a.opacity(from.task, 0f);
                }
                frameReport("LINKED_RETURN_COVER");
                // The change runs at once on this thread; it re-posts itself only while the screen
                // is blocked. The nested lock is the same monitor, so re-entry does not block.
                change.run();
                return true;
            }
        } catch (Exception error) {
            log.accept("LINKED_RETURN_FAILED " + FrameworkAccess.reason(error));
            return false;
        }
    }

    /**
     * Setting restoring first makes activate and control reject this session while the restore
     * retries run.
     */
    private void retire(Session session) {
        if (session == active || session.restoring) return;
        session.restoring = true;
        session.parked = true;
        session.animationRev++;
        restoreRetired(session, 0);
    }

    private void restoreRetired(Session session, int attempt) {
        if (recovering || !sessions.contains(session)) return;
        try {
            synchronized (lock) {
                if (restoreTask(session, false)) {
                    forget(session);
                    report("LINKED_REMOVED");
                    return;
                }
            }
            // Attempts 0 to 100 are spaced 100 ms apart, so recovery starts after about 10 seconds
            // of failed restores.
            if (attempt >= 100) recover("关联任务恢复超时");
            else handler.postDelayed(() -> restoreRetired(session, attempt + 1), 100L);
        } catch (Throwable error) {
            recover("关联任务恢复失败：" + FrameworkAccess.reason(error));
        }
    }

    private void control(Intent command) throws Exception {
        Session session = controlled(command);
        if (session == null || session.restoring) throw new IllegalStateException("小窗已结束");
        String name = command.getStringExtra("op");
        // Until entry input is handled, form and resize ops are stored as a copy, and a later op
        // replaces an earlier one; every other op falls through and runs now.
        if (entryInputPending(session) && Set.of("RESIZE", "END_RESIZE", "RELEASE",
                "NORMAL", "MINI", "FULL", "CLOSE").contains(name == null ? "" : name)) {
            session.entryControl = new Intent(command);
            return;
        }
        // CLOSE and FULL invalidate any pending open before the closing and full-transition checks
        // below, so they cancel a start even when the op itself is then ignored.
        if ("CLOSE".equals(name) || "FULL".equals(name)) {
            openGeneration++;
            cancelStart(name);
            trace.stop();
        }
        // && binds tighter than ||, so a closing session ignores every op, while during a full
        // transition only CLOSE still gets through.
        if (session.closing || session.fullTransition && !"CLOSE".equals(name)) return;
        if ("MUTE".equals(name)) {
            if (!"mini".equals(session.frame) || session.transitioning || session.entering) return;
            if (audio != null && audio.setMuted(session.uid, !audio.isMuted(session.uid))) {
                report("MUTE");
            } else note("MUTE_FAILED：应用静音暂不可用");
            return;
        }
        if ("RESTORE_MINI".equals(name)) {
            if ("mini".equals(session.frame) && session.edgeHidden && !session.transitioning) {
                restoreMini(session);
            }
            return;
        }
        if ("MINI_SIZE".equals(name)) {
            if ("mini".equals(session.frame) && !session.edgeHidden
                    && !session.transitioning && !session.entering) resizeMini(session);
            return;
        }
        if (name != null && name.startsWith("EDGE_")) {
            edgeControl(session, command, name);
            return;
        }
        if ("MINI_DRAG".equals(name) || "MINI_DRAG_CANCEL".equals(name)) {
            if (!"mini".equals(session.frame) || session.edgeHidden || session.entering) return;
            synchronized (lock) {
                if ("MINI_DRAG_CANCEL".equals(name)) endMiniDrag(session, true);
                else {
                    Geometry.Placement live = session.placement;
                    if (live == null) return;
                    // The first drag event fixes the base placement and opacity; later events
                    // scale from that base, so factors do not compound.
                    if (session.miniDragBase == null) {
                        session.miniDragBase = live;
                        session.miniDragOpacity = session.opacity;
                    }
                    Geometry.Placement base = session.miniDragBase;
                    float distance = command.getFloatExtra("scale", 0f);
                    float centerX = command.getFloatExtra("x",
                            live.x() + live.width() * live.scale() / 2f);
                    float centerY = command.getFloatExtra("y",
                            live.y() + live.height() * live.scale() / 2f);
                    if (!java.lang.Float.isFinite(distance)
                            || !java.lang.Float.isFinite(centerX)
                            || !java.lang.Float.isFinite(centerY)) return;
                    // Example: base 400x800 at scale 0.5, factor 1 and center (300, 500) give x =
                    // 300 - 100 = 200 and y = 500 - 200 = 300.
                    float scale = base.scale() * MiniMagnet.scaleFactor(distance);
                    session.placement = new Geometry.Placement(base.width(), base.height(), scale,
                            centerX - base.width() * scale / 2f,
                            centerY - base.height() * scale / 2f);
                    session.opacity = session.miniDragOpacity * MiniMagnet.alphaFactor(distance);
                }
                renderFrame(session);
            }
            frameReport(name);
            return;
        }
        // Only RESIZE leaves resizing set; every other op that reaches here clears it.
        session.resizing = "RESIZE".equals(name);
        session.animationRev++;
        session.transitioning = false;
        session.radiusFactor = 1f;
        if ("CLOSE".equals(name)) {
            session.miniDragBase = null;
            changeForm(session, "closed");
            return;
        }
        // DOCK commits any drag first, so the placement read below is the post-drag one.
        if ("DOCK".equals(name)) endMiniDrag(session, false);
        if ("FULL".equals(name)) {
            changeForm(session, "full");
            return;
        }
        if ("MINI".equals(name) || "NORMAL".equals(name)) {
            changeForm(session, "MINI".equals(name) ? "mini" : "normal");
            return;
        }
        Geometry.Placement live = session.placement;
        if (live == null) return;
        synchronized (lock) {
            if ("RESIZE".equals(name) || "END_RESIZE".equals(name)) {
                session.barAlpha = 1f;
                float scale = command.getFloatExtra("scale", live.scale());
                if (!java.lang.Float.isFinite(scale)) throw new IllegalArgumentException("scale");
                scale = GestureMath.clampScale(scale, session.defaultScale,
                        session.landscape, session.displayW > session.displayH);
                // Resizing keeps the visual center fixed. Example: width 400, scale 0.5, x 100
                // gives center 200; at scale 0.75 the new x is 200 - 150 = 50.
                float centerX = live.x() + live.width() * live.scale() / 2f;
                float centerY = live.y() + live.height() * live.scale() / 2f;
                session.placement = new Geometry.Placement(live.width(), live.height(), scale,
                        centerX - live.width() * scale / 2f, centerY - live.height() * scale / 2f);
                if ("END_RESIZE".equals(name)) {
                    changeForm(session, GestureMath.release(scale, session.defaultScale,
                            session.landscape, session.displayW > session.displayH));
                    return;
                }
            } else if ("RELEASE".equals(name)) {
                changeForm(session, GestureMath.release(live.scale(), session.defaultScale,
                        session.landscape, session.displayW > session.displayH));
                return;
            } else if ("MOVE".equals(name) || "DOCK".equals(name)) {
                if (!"mini".equals(session.frame) || session.edgeHidden) return;
                float x = command.getFloatExtra("x", live.x());
                float y = command.getFloatExtra("y", live.y());
                if (!java.lang.Float.isFinite(x) || !java.lang.Float.isFinite(y)) {
                    throw new IllegalArgumentException("position");
                }
                Rect area = session.miniBounds == null ? safeArea(
                        a.call(session.task, "getDisplayContent"), false)
                        : new Rect(session.miniBounds);
                float margin = session.placementMargin;
                if ("DOCK".equals(name)) {
                    // A non-zero side means the window is hidden against that edge instead of
                    // being snapped.
                    int side = Geometry.hideSide(live, x, session.displayW);
                    if (side != 0) {
                        hideMini(session, live, side, y, area, margin);
                        return;
                    }
                    // Snaps to the left or right margin, whichever side of the area center holds
                    // the window center.
                    x = x + live.width() * live.scale() / 2f < area.centerX()
                            ? area.left + margin
                            : area.right - margin - live.width() * live.scale();
                }
                // Keeps the scaled window inside the area; when it is wider than the area, max
                // runs last and the left edge wins.
                x = Math.max(area.left, Math.min(x, area.right - live.width() * live.scale()));
                y = Math.max(area.top, Math.min(y, area.bottom - live.height() * live.scale()));
                Geometry.Placement moved = new Geometry.Placement(live.width(), live.height(), live.scale(), x, y);
                // DOCK animates to the target and remembers it as miniPlacement; MOVE jumps there
                // directly.
                if ("DOCK".equals(name)) {
                    session.miniPlacement = moved;
                    animate(session, live, moved, false, 0f, 0f);
                    return;
                }
                session.placement = moved;
            }
            renderFrame(session);
        }
        // RESIZE and MOVE arrive once per gesture frame and send only a frame report.
        if (!"RESIZE".equals(name) && !"MOVE".equals(name)) report(name);
        else frameReport(name);
    }

    private void endMiniDrag(Session session, boolean cancelled) {
        Geometry.Placement base = session.miniDragBase;
        Geometry.Placement live = session.placement;
        if (base == null || live == null) return;
        float centerX = live.x() + live.width() * live.scale() / 2f;
        float centerY = live.y() + live.height() * live.scale() / 2f;
        // Cancel restores the base exactly; commit keeps the current center at the base scale.
        // Opacity returns to its pre-drag value either way.
        session.placement = cancelled ? base : new Geometry.Placement(base.width(), base.height(), base.scale(),
                centerX - base.width() * base.scale() / 2f,
                centerY - base.height() * base.scale() / 2f);
        session.opacity = session.miniDragOpacity;
        session.miniDragBase = null;
    }

    private boolean presentExisting(Session session, boolean activate) throws Exception {
        synchronized (lock) {
            // Nothing is presented while any transition or pending start is running; the caller
            // gets false.
            if (!live(session) || session.closing || session.fullTransition || session.returning
                    || session.entering || session.transitioning || pendingStart != null) return false;
            if (updateOrientation(session) && visible(session)) refresh(session);
            String action = WindowNavigation.wakeForm(session.frame, session.edgeHidden, activate);
            if (visible(session)) {
                if ("restore-mini".equals(action)) {
                    changeForm(session, action);
                    return true;
                }
                if ("mini".equals(session.frame)) changeForm(session, "normal");
            } else {
                Session current = active;
                // Only a different session with a different token in the normal slot counts as the
                // one being replaced.
                Session outgoing = normalOccupied() && current != session
                        && !current.token.equals(session.token) ? current : null;
                // A pinned session sharing this token is parked and unpinned so the same token is
                // not shown twice.
                if (pinned != null && pinned != session && pinned.token.equals(session.token)) {
                    pinned.parked = true;
                    pinned.animationRev++;
                    pinned.opacity = 0f;
                    a.call(pinned.task, "setFocusable",
                            new Class[]{boolean.class}, false);
                    if (pinned.decoration != null) pinned.decoration.hide(pinned.task);
                    renderFrame(pinned);
                    pinned = null;
                }
                if (session == pinned) pinned = null;
                // A mini window of another token becomes pinned, and active is cleared so activate
                // does not park it as outgoing.
                if (current != null && current != session && "mini".equals(current.frame)
                        && !current.token.equals(session.token)) {
                    pinned = current;
                    active = null;
                }
                // The pin state is captured before activate so rollbackDefault can restore it on
                // failure.
                Session retired = pinned;
                try {
                    activate(session, session.placement);
                    settleNewDefault(outgoing, session);
                } catch (Exception error) {
                    rollbackDefault(session, current, retired);
                    session.parked = true;
                    session.opacity = 0f;
                    renderFrame(session);
                    throw error;
                }
            }
            a.call(session.task, "setAlwaysOnTop", new Class[]{boolean.class}, true);
            a.call(session.task, "moveToFront",
                    new Class[]{String.class}, "NativeComplements-present");
            a.call(root, "ensureActivitiesVisible");
            a.call(root, "resumeFocusedTasksTopActivities");
            // Focus waits while entry is still animating or entry input is pending.
            if (!session.transitioning && !session.entering && !entryInputPending(session)) {
                focusExpanded(session);
            }
            renderFrame(session);
            rememberOrientation(session);
            log.accept("WINDOW_PRESENT task=" + session.taskId + " frame=" + session.frame
                    + " landscape=" + session.landscape);
            return true;
        }
    }

}
