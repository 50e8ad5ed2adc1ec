package dev.local.sunwindowdemo;

import android.app.BroadcastOptions;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class WindowEngine {
    final FrameworkAccess a;
    private final Consumer<String> log;
    private Handler handler;
    private Context context;
    private Object lock;
    private Object wms;
    private Object root;
    private final WindowHistory history = new WindowHistory();
    private final AtomicFile historyFile = new AtomicFile(new File("/data/system/sunwindow-hidden-tasks.json"));
    private volatile boolean hideRecents;
    private volatile List<Session> sessions = List.of();
    private final Map<Object, Session> coverTasks = new IdentityHashMap<>();

    private Geometry.Placement normalForIme(Session s) throws Exception {
        Geometry.Placement normal = s.normalPlacement;
        // The IME is only avoided on portrait displays, where width is not greater than height. In
        // landscape, or with no normal placement, the placement is returned unchanged.
        if (normal == null || s.displayW > s.displayH) return normal;
        Object displayContent = a.call(s.task, "getDisplayContent");
        Rect bounds = (Rect) a.call(displayContent, "getBounds");
        Object state = a.call(a.call(displayContent,
                "getInsetsStateController"), "getRawInsetsState");
        Insets insets = (Insets) a.call(state, "calculateInsets", new Class<?>[] {
                Rect.class, Rect.class, int.class, boolean.class }, bounds, bounds,
                WindowInsets.Type.ime(), false);
        return Geometry.avoidIme(normal, s.displayW, s.displayH, insets.bottom);
    }

    private void refresh(Session s) throws Exception { refresh(s, false); }

    /**
     * With clearDragBase set, a bounds mismatch is not applied here. The session is marked
     * geometryDirty and the pending configuration change is left to finish the refresh. That
     * return skips apply(), but the finally block still clears refreshingGeometry.
     */
    private void refresh(Session s, boolean clearDragBase) throws Exception {
        synchronized (lock) {
            if (!visible(s) || s.restoring) return;
            // A task that was replaced, lost its identity or was moved under another parent is
            // treated as an error, not refreshed quietly.
            if (find(s.taskId) != s.task || !identity(s.task, s) ||
                    a.call(s.task, "getParent") != s.parent)
                throw new IllegalStateException("任务身份或父层发生变化");
            if (s.refreshingGeometry || s.closing || s.fullTransition ||
                    a.presentationLeashed(s.task)) return;
            // Blocks re-entry while geometry is being recomputed. It is reset in finally, so a
            // throw cannot leave it set.
            s.refreshingGeometry = true;
            try {
                if (a.integer(s.task, "getWindowingMode") != 5)
                    throw new IllegalStateException("任务已退出 freeform");
                ComponentName real = (ComponentName) a.field(s.task, "realActivity");
                Intent base = (Intent) a.call(s.task, "getBaseIntent");
                if (real != null && s.pkg.equals(real.getPackageName()) && base != null &&
                        (!s.component.equals(real.flattenToString()) ||
                                !Objects.equals(s.baseId, base.getIdentifier()))) {
                    s.component = real.flattenToString();
                    s.baseId = base.getIdentifier();
                    save(s);
                    history.windowed(new WindowHistory.Entry(s.taskId, s.userId,
                            s.pkg, s.component, s.baseId));
                    saveHistory();
                    log.accept("LIVE_IDENTITY_UPDATED task=" + s.taskId);
                }
                Geometry.Placement previousNormal = s.placement;
                Geometry.Placement previousMini = s.miniPlacement;
                boolean transitioning = s.transitioning;
                Rect previousBounds = s.safeBounds == null ? null : new Rect(s.safeBounds);
                Rect previousMiniBounds = s.miniBounds == null ? null : new Rect(s.miniBounds);
                float previousMargin = s.placementMargin;
                int previousDisplayW = s.displayW;
                int previousDisplayH = s.displayH;
                int previousRotation = s.displayRotation;
                prepareGeometry(s);
                // A rotation only counts once a rotation has been recorded; a negative
                // previousRotation means none has been seen yet.
                boolean rotate = previousRotation >= 0 && previousRotation != s.displayRotation;
                // Only a size change outside a rotation gets a resize cover. Rotations are covered
                // by the rotation state instead.
                if (previousNormal != null && (previousNormal.width() != s.placement.width() ||
                        previousNormal.height() != s.placement.height()) && !rotate && !s.rotation.active())
                    beginCover(s, previousNormal, s.placement, false);
                // When nothing that affects layout has changed, the previous placements are kept
                // as they are. This keeps the user's position and scale instead of recomputing
                // them.
                boolean unchanged = !rotate && previousNormal != null &&
                        previousDisplayW == s.displayW && previousDisplayH == s.displayH &&
                        Objects.equals(previousBounds, s.safeBounds) &&
                        Objects.equals(previousMiniBounds, s.miniBounds) &&
                        previousNormal.width() == s.placement.width() &&
                        previousNormal.height() == s.placement.height();
                if (unchanged) {
                    s.placement = previousNormal;
                    if (previousMini != null) s.miniPlacement = previousMini;
                } else {
                Rect miniBounds = s.miniBounds;
                if (previousMiniBounds != null && previousNormal != null) {
                    // A visible mini window carries its current placement into the remap.
                    if ("mini".equals(s.frame) && !s.edgeHidden) previousMini = previousNormal;
                    if (rotate) {
                        // Drag and edge state do not survive a rotation.
                        s.resizing = false;
                        s.edgeHidden = false;
                        s.edgeSide = 0;
                        if (s.miniDragBase != null) s.opacity = s.miniDragOpacity;
                        s.miniDragBase = null;
                        s.edgeDragBase = null;
                        s.edgeBarDragging = false;
                    } else if (previousMini != null) {
                        s.miniPlacement = Geometry.remapMini(previousMini,
                                s.normalPlacement, s.defaultScale,
                                previousMiniBounds.left, previousMiniBounds.top, previousMiniBounds.right,
                                previousMiniBounds.bottom, previousMargin,
                                miniBounds.left, miniBounds.top, miniBounds.right, miniBounds.bottom,
                                s.placementMargin, s.miniLarge);
                    }
                    // Falls back to the previous normal placement when the frame's placement could
                    // not be computed. An edge-hidden window is then pushed off screen along its
                    // saved side.
                    s.placement = "mini".equals(s.frame) ? s.miniPlacement : s.normalPlacement;
                    if (s.placement == null) s.placement = previousNormal;
                    if (s.edgeHidden)
                        s.placement = Geometry.offscreen(s.miniPlacement, s.edgeSide,
                                0, s.displayW, s.placementMargin);
                }
                s.animationRev++;
                s.transitioning = false;
                s.fullTransition = false;
                s.radiusFactor = 1f;
                s.barAlpha = "mini".equals(s.frame) ? 0f : 1f;
                if (s.entering) {
                    s.entryStarted = false;
                    s.presented = false;
                    s.transitioning = true;
                    s.opacity = 0f;
                    s.barAlpha = 0f;
                }
                }
                s.geometryDirty = false;
                if (!unchanged && transitioning && !clearDragBase && !s.entering) {
                    a.call(s.task, "setFocusable",
                            new Class<?>[] { boolean.class }, !"mini".equals(s.frame));
                    if (!"mini".equals(s.frame)) focusExpanded(s);
                    resumeMini(s);
                }
                Geometry.Placement logical = s.placement;
                // The task bounds are a logical canvas anchored at 0,0. Position and scale are
                // applied visually, so only width and height must match the system's bounds.
                Rect logicalBounds = new Rect(0, 0, logical.width(), logical.height());
                if (!logicalBounds.equals(a.call(s.task, "getBounds"))) {
                    if (clearDragBase) {
                        // Leave the bounds to the pending configuration change.
                        s.geometryDirty = true;
                        WindowEngine.this.configurationChanged(s.task);
                        return;
                    } else a.call(s.task, "setBounds", new Class<?>[] { Rect.class }, logicalBounds);
                }
                if (s.cover != null && !s.coverFullscreen)
                    s.cover.target(visualBounds(s.placement));
                Rect actualBounds = (Rect) a.call(s.task, "getBounds");
                // The system may adjust bounds it is given; a size other than the logical one is
                // treated as an error.
                if (actualBounds.width() != logical.width() || actualBounds.height() != logical.height())
                    throw new IllegalStateException("逻辑画布被系统重写：" + actualBounds);
                apply(s);
                if (!clearDragBase) {
                    a.call(root, "ensureActivitiesVisible");
                    a.call(wms, "requestTraversal");
                }
            } finally { s.refreshingGeometry = false; }
        }
    }

    /**
     * The on-screen rectangle after scaling. For example, x=100, y=200, 1080x2400 at scale 0.5
     * gives 100,200 to 640,1400.
     */
    private static RectF visualBounds(Geometry.Placement placement) {
        return new RectF(placement.x(), placement.y(),
                placement.x() + placement.width() * placement.scale(),
                placement.y() + placement.height() * placement.scale());
    }

    /**
     * Returns the value of cover.exit(), or 0 when no exit runs: already exiting, no placement,
     * screen suspended, or on any failure. A cover whose mask no longer holds is ended, and a
     * fresh one is built from the current placement to itself.
     */
    private long exitCover(Session s) {
        if (s.cover != null && s.cover.exiting()) return 0L;
        if (s.placement == null || s.screenSuspended) return 0L;
        try {
            if (s.cover != null && !s.cover.mask.holding()) endCover(s);
            if (s.cover == null) beginCover(s, s.placement, s.placement, false);
            if (s.cover == null) return 0L;
            return s.cover.exit();
        } catch (Throwable error) {
            log.accept("COVER_EXIT_SKIPPED " + FrameworkAccess.reason(error));
            return 0;
        }
    }

    private void beginCover(Session s, Geometry.Placement from, Geometry.Placement to,
                            boolean fullTarget) {
        // An existing cover is only retargeted, so a resize during a running cover does not stack
        // a second surface.
        if (from == null || to == null) return;
        try {
            s.coverDrawn = false;
            s.coverFullscreen = fullTarget;
            if (s.cover != null) {
                s.cover.target(visualBounds(to));
                return;
            }
            // Converts dp radii to pixels; densityDpi 440 gives a factor of 2.75. A task already
            // in the fullscreen mode starts with square corners.
            float density = a.config(s.task, false).densityDpi / 160f;
            float source = a.integer(s.task, "getWindowingMode") == 1
                    ? 0f : density * MotionStyle.radius(from.scale(), s.defaultScale);
            float target = !fullTarget ? density * MotionStyle.radius(to.scale(), s.defaultScale) : 0f;
            TaskCover cover = new TaskCover(a, context, s.task,
                    s.parent, s.pkg, visualBounds(from), visualBounds(to),
                    source, target, coverReleaseAlpha(s),
                    s.entering && s.entryFade && !fullTarget);
            cover.entryDecorations(s.entering && !fullTarget);
            // Passes a still-holding start mask on to the new cover's mask so the frame stays
            // hidden across the handover.
            if (s.startMask != null && s.startMask.holding()) {
                s.startMask.transfer();
                s.startMask.continueWith(cover.mask);
                s.startMask = null;
            }
            s.cover = cover;
            coverTasks.put(s.task, s);
            pollCover(s, cover);
            log.accept("COVER_BEGIN task=" + s.taskId + " from=" + visualBounds(from) +
                    " to=" + visualBounds(to) + " fullscreen=" + fullTarget);
        } catch (Throwable error) {
            log.accept("COVER_SKIPPED " + FrameworkAccess.reason(error));
            endCover(s);
        }
    }

    /**
     * A starting window never counts as drawn content. The window's last reported configuration
     * must match the expected windowing mode, the display rotation and the expected size: the
     * display size for a fullscreen cover, the logical canvas otherwise.
     */
    private boolean coverConfigurationMatches(Session s, Object top) throws Exception {
        if (((WindowManager.LayoutParams) a.field(top, "mAttrs")).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_STARTING) return false;
        if (a.integer(s.task, "getWindowingMode") !=
                (s.coverFullscreen ? 1 : 5)) return false;
        Configuration merged = (Configuration) a.call(
                a.field(top, "mLastReportedConfiguration"),
                "getMergedConfiguration");
        Object windowConfig = a.field(merged, "windowConfiguration");
        Object display = a.call(s.task, "getDisplayContent");
        if (display == null || a.integer(windowConfig, "getWindowingMode") !=
                (s.coverFullscreen ? 1 : 5) ||
                a.integer(windowConfig, "getRotation") !=
                        a.integer(display, "getRotation")) return false;
        Rect actual = (Rect) a.call(windowConfig, "getBounds");
        Rect expected = s.coverFullscreen
                ? (Rect) a.call(display, "getBounds")
                : new Rect(0, 0, s.placement.width(), s.placement.height());
        return actual.width() == expected.width() && actual.height() == expected.height();
    }

    /**
     * Reads the lock into a local first because it stays null until setup has run, and a draw
     * report can arrive before then. Reports whose syncId is older than the window's current
     * mSyncSeqId are stale and ignored. Only the task's top visible main window can mark a cover
     * as drawn.
     */
    void drawingFinished(Object windowState, int syncId) {
        Object lock = this.lock;
        if (lock == null) return;
        try {
            synchronized (lock) {
                Object task = a.call(windowState, "getTask");
                Session session = coverTasks.get(task);
                if (session == null || session.cover == null ||
                        a.call(task, "getTopVisibleAppMainWindow") != windowState ||
                        syncId < (int) a.field(windowState, "mSyncSeqId")) return;
                if (coverConfigurationMatches(session, windowState))
                    session.coverDrawn = true;
            }
        } catch (Throwable error) {
            log.accept("COVER_DRAW_CHECK_FAILED " + FrameworkAccess.reason(error));
        }
    }

    /**
     * Re-posts itself every 16 ms while step() returns true. Each pass first checks that this
     * cover is still the session's cover, so a loop left over from a replaced or ended cover stops
     * on its own.
     */
    private void pollCover(Session s, TaskCover cover) { handler.postDelayed(() -> { synchronized (lock) {
        if (s.cover != cover) return;
        try {
            cover.ownerAlpha(coverReleaseAlpha(s));
            if (!a.bool(s.task, "isAttached") ||
                    (s.parked && !cover.exiting()) ||
                    (s.restoring && !s.restoreForeground)) {
                endCover(s);
                return;
            }
            Object top = a.call(s.task, "getTopVisibleAppMainWindow");
            if (top != null && a.bool(top, "isDrawn") &&
                    coverConfigurationMatches(s, top))
                s.coverDrawn = true;
            boolean ready = s.coverDrawn && top != null && a.bool(top, "isDrawn") &&
                    a.bool(top, "isVisible") && coverConfigurationMatches(s, top) &&
                    !a.presentationLeashed(s.task);
            if (s.coverFullscreen) {
                Object display = a.call(s.task, "getDisplayContent");
                if (display != null) cover.target(new RectF((Rect)
                        a.call(display, "getBounds")));
            } else ready &= !s.entering && !s.rotation.active();
            PowerManager power = context.getSystemService(PowerManager.class);
            KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
            if (!cover.step(ready, power.isInteractive() && !keyguard.isKeyguardLocked())) {
                if (cover.exiting()) s.barAlpha = 0f;
                s.cover = null;
                coverTasks.remove(s.task);
                if (visible(s) && !s.restoring) {
                    renderFrame(s);
                    completeEntryInput(s);
                }
            } else pollCover(s, cover);
        } catch (Throwable error) {
            log.accept("COVER_RELEASED " + FrameworkAccess.reason(error));
            s.opacity = 0f;
            endCover(s);
            // Recovery is posted, not run inline, so it runs outside this lock and only if the
            // session is still live and not restoring.
            handler.post(() -> { if (sessions.contains(s) && !s.restoring) recover("遮罩目标未就绪"); });
        }
    }}, 16); }

    /**
     * Checks run in priority order. Exit, parking and suspension always give 0. A restore gives 1
     * or 0 depending on whether it is in the foreground. Otherwise the session opacity is scaled
     * by the rotation fade.
     */
    private float coverReleaseAlpha(Session s) {
        if (s.cover != null && s.cover.exiting()) return 0f;
        if (s.parked || s.screenSuspended) return 0f;
        if (s.restoring) return s.restoreForeground ? 1f : 0f;
        // Stay hidden while a start or rotation mask still holds the frame.
        if ((s.startMask != null && s.startMask.holding()) ||
                (s.rotationMask != null && s.rotationMask.holding())) return 0f;
        return s.opacity * s.rotation.alpha(SystemClock.elapsedRealtime());
    }

    private void endCover(Session s) {
        // The session and the map are cleared before close(), so nothing points at a closing cover
        // even if close or the reapply throws.
        TaskCover cover = s.cover;
        s.cover = null;
        coverTasks.remove(s.task);
        if (cover != null) {
            cover.ownerAlpha(coverReleaseAlpha(s));
            cover.close();
            try {
                // A background restore keeps the task fully transparent. A live session gets its
                // frame redrawn and entry input completed.
                if (s.restoring && !s.restoreForeground)
                    a.opacity(s.task, 0f);
                else if (sessions.contains(s) && !s.restoring) {
                    renderFrame(s);
                    completeEntryInput(s);
                }
            } catch (Throwable error) {
                log.accept("COVER_OWNER_REAPPLY_FAILED " + FrameworkAccess.reason(error));
            }
        }
    }

    /**
     * A saved entry matches only when the task id, user, real activity and base intent identifier
     * are all equal.
     */
    private boolean matches(Object task, WindowHistory.Entry entry) throws Exception {
        if (task == null || entry == null ||
                (int) a.field(task, "mTaskId") != entry.taskId() ||
                (int) a.field(task, "mUserId") != entry.userId()) return false;
        ComponentName actual = (ComponentName) a.field(task, "realActivity");
        Intent base = (Intent) a.call(task, "getBaseIntent");
        return actual != null && entry.component().equals(actual.flattenToString()) &&
                base != null && Objects.equals(entry.baseId(), base.getIdentifier());
    }

    private void loadHistory() {
        boolean exists = historyFile.getBaseFile().exists();
        try {
            if (!exists) return;
            byte[] bytes = historyFile.readFully();
            // Caps the file at 256 KiB and 1024 tasks. Entries with a negative id, a user other
            // than 0 or a disallowed package are skipped. A parse error stops loading but keeps
            // the entries already added.
            if (bytes.length > 256 * 1024) throw new IOException("history size");
            JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            hideRecents = root.optBoolean("enabled", false);
            var tasks = root.getJSONArray("tasks");
            if (tasks.length() > 1024) throw new IOException("history count");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject value = tasks.getJSONObject(i);
                if (value.getInt("id") < 0 || value.getInt("user") != 0 ||
                        !Wire.allowedPackage(value.getString("pkg"))) continue;
                history.windowed(new WindowHistory.Entry(value.getInt("id"),
                        value.getInt("user"), value.getString("pkg"), value.getString("component"),
                        value.isNull("base") ? null : value.getString("base")));
            }
        } catch (Exception error) {
            log.accept("HISTORY_LOAD_FAILED " + FrameworkAccess.reason(error));
        }
    }

    private void saveHistory() {
        FileOutputStream write = null;
        try {
            JSONArray tasks = new JSONArray();
            for (WindowHistory.Entry entry : history.entries()) tasks.put(new JSONObject()
                    .put("id", entry.taskId()).put("user", entry.userId())
                    .put("pkg", entry.pkg()).put("component", entry.component())
                    .put("base", entry.baseId() == null ? JSONObject.NULL : entry.baseId()));
            byte[] bytes = new JSONObject().put("version", 1).put("enabled", hideRecents)
                    .put("tasks", tasks).toString().getBytes(StandardCharsets.UTF_8);
            // AtomicFile replaces the base file only on finishWrite. failWrite discards the
            // partial write and leaves the previous contents.
            write = historyFile.startWrite();
            write.write(bytes);
            historyFile.finishWrite(write);
        } catch (Exception error) {
            if (write != null) historyFile.failWrite(write);
            log.accept("HISTORY_SAVE_FAILED " + FrameworkAccess.reason(error));
        }
    }

    private void pushHistory() {
        if (context == null) return;
        // The hidden id list is captured when the intent is built. Only the send is posted to the
        // handler.
        Intent intent = new Intent("dev.nativecomplements.module.HISTORY")
                .setPackage("com.google.android.apps.nexuslauncher")
                .putExtra("protocol", 16).putExtra("hiddenTaskIds", hiddenIds());
        handler.post(() -> {
            try {
                context.sendBroadcast(intent, null, BroadcastOptions.makeBasic()
                        .setShareIdentityEnabled(true).toBundle());
            } catch (Exception error) {
                log.accept("HISTORY_PUBLISH_FAILED " + FrameworkAccess.reason(error));
            }
        });
    }

}
