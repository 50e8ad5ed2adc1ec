package dev.local.sunwindowdemo;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.SurfaceControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class WindowEngine {
    final FrameworkAccess a;
    private final Consumer<String> log;
    private final AtomicFile journal = new AtomicFile(new File("/data/system/sunwindow-demo5.json"));
    private Context context;
    private Handler handler;
    private Object atm;
    private Object wms;
    private Object root;
    private Object lock;
    private volatile Session active;
    private volatile List<Session> sessions = List.of();
    private volatile boolean keepEdgeAwake;
    private volatile boolean recovering;
    private volatile boolean refreshQueued;
    private volatile int windowDim = 20;
    private WindowContinuation continuation;
    private boolean continuationReady;

    void requesting(Object transition, Object container) {
        Session session = sessionFor(container);
        if (session != null && session.backRequested && !session.restoreForeground && transition != null) {
            try {
                // Mark the close transition started by a back request as invisible
                if ((int) a.field(transition, "mType") == 4
                        && (a.integer(transition, "getFlags") & a.invisibleFlag) == 0) {
                    a.call(transition, "addFlag", new Class<?>[]{int.class}, Integer.valueOf(a.invisibleFlag));
                    log.accept("CLOSE_TRANSITION_INVISIBLE task=" + session.taskId
                            + " flag=" + a.invisibleFlag);
                }
            } catch (Exception error) {
                log.accept("CLOSE_TRANSITION_FLAG_FAILED " + FrameworkAccess.reason(error));
            }
        }
    }

    void afterBackInner(Object window) {
        Session session = sessionFor(window);
        if (session != null && session.backRequested && !session.restoreForeground) {
            // This is recorded only for a back request that is not restoring to the foreground.
            session.backComplete = true;
            log.accept("CLOSE_BACK_COMPLETE task=" + session.taskId);
        }
    }

    void bounds(Object window, Rect bounds) {
        Session session = sessionFor(window);
        if (session != null && !session.restoring && session.placement != null) {
            // While a placement is set and the session is not restoring, the reported bounds
            // become the placement size at origin 0,0. Otherwise the bounds are left untouched.
            bounds.set(0, 0, session.placement.width(), session.placement.height());
        }
    }

    void prepared(Object window) {
        Session session = sessionFor(window);
        // There is nothing to do until the lock has been obtained.
        if (session == null || lock == null) return;
        try {
            synchronized (lock) {
                if (!session.restoring && !session.parked
                        && !session.refreshingGeometry
                        && !a.presentationLeashed(window)) {
                    Object display = a.call(window, "getDisplayContent");
                    Rect displayBounds = display == null
                            ? null
                            : (Rect) a.call(
                            display,
                            "getBounds"
                    );
                    // Geometry is recomputed only outside transitions, and only when it was marked
                    // dirty or the display size differs from the size recorded at the last layout.
                    if (!session.transitioning && (session.geometryDirty
                            || displayBounds != null
                            && (session.displayW != displayBounds.width()
                            || session.displayH
                            != displayBounds.height()))) {
                        Geometry.Placement expected = session.placement;
                        Rect bounds = (Rect) a.call(
                                window,
                                "getBounds"
                        );
                        // 16:9 logical window size
                        int width = session.landscape
                                ? Math.round(session.logicalShort * 1.7777778F)
                                : session.logicalShort;
                        int height = session.landscape
                                ? session.logicalShort
                                : Math.round(session.logicalShort * 1.7777778F);
                        // If the task already has the expected logical size, refresh in place.
                        // Otherwise treat it as a configuration change, which queues a refresh.
                        if (expected != null
                                && bounds.equals(new Rect(
                                0,
                                0,
                                width,
                                height
                        ))) refresh(session, true);
                        else configurationChanged(window);
                    }
                }
                // apply runs on every prepare, whether or not geometry was refreshed.
                apply(session);
            }
        } catch (Throwable error) {
            failure(session, error);
        }
    }

    private void renderFrame(Session session) throws Exception {
        synchronized (lock) {
            a.beginFrame();
            try {
                // On failure the frame is closed with false before rethrowing, so begin and end
                // calls always pair. Callers that already hold lock re-enter the monitor.
                apply(session);
            } catch (Throwable error) {
                a.endFrame(false);
                throw error;
            }
            a.endFrame(true);
        }
    }

    private void surfaceVisible(Session session, boolean visible) throws Exception {
        // show is skipped when the surface is already visible. hide is always issued.
        if (visible && !session.surfaceHidden) return;
        a.call(
                a.transaction(session.task),
                visible ? "show" : "hide",
                new Class<?>[]{SurfaceControl.class},
                a.field(session.task, "mSurfaceControl")
        );
        session.surfaceHidden = !visible;
    }

    private void apply(Session session) throws Exception {
        // The steps below are in priority order. Each earlier state returns before the transform,
        // so a restoring, parked, masked, rotating or leashed task never gets the placement
        // transform.
        if (!sessions.contains(session)
                || !a.bool(session.task, "isAttached")) return;
        if (session.restoring) {
            if (!session.restoreForeground && session.startMask != null)
                session.startMask.hold();
            return;
        }
        if (session.placement == null) return;
        if (session.parked || session.screenSuspended) {
            surfaceVisible(session, false);
            a.opacity(session.task, 0f);
            if (session.decoration != null) session.decoration.hide(session.task);
            return;
        }
        surfaceVisible(session, true);
        if (session.startMask != null && session.startMask.holding()) {
            session.startMask.hold();
            if (session.decoration != null)
                session.decoration.hide(session.task);
            return;
        }
        if (session.rotation.active() && !session.rotation.fading()) {
            try {
                if (session.rotationMask != null) session.rotationMask.hold();
            } catch (Throwable error) {
                rotationFailure(session, error);
            }
            if (session.decoration != null) session.decoration.hide(session.task);
            return;
        }
        if (a.presentationLeashed(session.task)) {
            if (session.entering || session.closing)
                a.opacity(session.task, 0f);
            if (session.cover == null && session.decoration != null) {
                if ("normal".equals(session.frame) && !session.entering
                        && !session.closing && !session.fullTransition) {
                    session.decoration.hideHandle(session.task);
                } else {
                    session.decoration.hide(session.task);
                }
            }
            return;
        }
        if ("normal".equals(session.frame) && !session.resizing && !session.transitioning
                && !session.entering && !session.fullTransition) {
            Geometry.Placement desired = normalForIme(session);
            if (desired != null && !desired.equals(session.placement)) {
                session.placement = desired;
                // The report is posted so it runs after this apply and off the lock, and only if
                // the session is still visible by then.
                handler.post(() -> {
                    if (visible(session)) frameReport("IME_PLACEMENT");
                });
            }
        }
        Rect parent = (Rect) a.call(session.parent, "getBounds");
        Geometry.Placement placement = session.placement;
        a.transform(
                session.task,
                placement.scale(),
                placement.x() - parent.left,
                placement.y() - parent.top
        );
        // The radius is in pixels: density times the style radius times radiusFactor, capped at
        // half the smaller scaled side. For example, densityDpi 480 gives 3.0; a style radius of 8
        // then gives 24, against a cap of 75 for 400x300 at scale 0.5.
        float radius = Math.min(
                a.config(session.task, false).densityDpi / 160f
                        * MotionStyle.radius(placement.scale(), session.defaultScale)
                        * session.radiusFactor,
                Math.min(placement.width(), placement.height()) * placement.scale() / 2f
        );
        Rect crop = new Rect(0, 0, placement.width(), placement.height());
        Object mainWindow = a.call(
                session.task,
                "getTopVisibleAppMainWindow"
        );
        if (mainWindow != null) {
            Rect main = (Rect) a.call(mainWindow, "getFrame");
            Rect ownSurface = (Rect) a.call(session.task, "getBounds");
            // The crop is trimmed only when the main window spans the full width and reaches the
            // bottom but starts below the task top. The area above it is then cut off.
            if (main.left <= ownSurface.left && main.right >= ownSurface.right
                    && main.bottom >= ownSurface.bottom && main.top > ownSurface.top
                    && main.top < ownSurface.bottom) {
                crop.top = main.top - ownSurface.top;
            }
        }
        // The crop and radius apply in unscaled surface coordinates, so the radius is divided by
        // the scale. For example, 24px at scale 0.5 gives 48, which is then capped at half the
        // crop height.
        radius = Math.min(radius / placement.scale(), crop.height() / 2f);
        a.style(
                session.task,
                crop,
                radius
        );
        // Logged only when the crop changes, to avoid one line per frame.
        if (!crop.equals(session.lastSurfaceCrop)) {
            session.lastSurfaceCrop = new Rect(crop);
            log.accept("VISIBLE_WINDOW_CROP task=" + session.taskId
                    + " crop=" + crop + " main=" + mainWindow);
        }
        a.opacity(session.task, presentationAlpha(session));
        if (session.decoration != null) {
            boolean wasPresented = session.presented;
            session.decoration.dimAmount(windowDim);
            float alpha = session.barAlpha * session.rotation.alpha(
                    SystemClock.elapsedRealtime());
            float density = a.config(session.task, false)
                    .densityDpi / 160f;
            boolean collapsedHandle = !a.inFrame()
                    && !session.backRequested;
            // presented is sticky. Once any update has reported it, later false results keep it
            // true, so the posted first-presentation work below runs only once per session.
            session.presented = (session.cover == null
                    ? session.decoration.update(
                    session.task, session.parent, placement,
                    density, session.displayW > session.displayH, alpha,
                    collapsedHandle)
                    : session.cover.decorate(
                    session.decoration, placement, density,
                    session.displayW > session.displayH, alpha,
                    collapsedHandle)) || wasPresented;
            if (session.presented && !wasPresented) {
                handler.post(() -> {
                    // State can change between posting and running, so visibility, restore and
                    // close are checked again here.
                    if (!visible(session) || session.restoring || session.closing) return;
                    long elapsed = SystemClock.elapsedRealtime() - session.startedAt;
                    log.accept("PRESENTED task=" + session.taskId
                            + " elapsedMs=" + elapsed);
                    if (session.entering && !session.entryStarted) {
                        session.entryStarted = true;
                        // With a cover there is no entry animation: the session is made fully
                        // opaque and drawn directly.
                        if (session.cover != null) {
                            session.entering = false;
                            session.transitioning = false;
                            session.opacity = 1f;
                            session.barAlpha = 1f;
                            try {
                                synchronized (lock) {
                                    renderFrame(session);
                                }
                            } catch (Exception error) {
                                failure(session, error);
                            }
                        } else {
                            visibility(session, true);
                        }
                    } else {
                        report("PRESENTED");
                    }
                });
            }
        }
    }

    private float surfaceRadius(Session session, Geometry.Placement placement, Rect parent)
            throws Exception {
        float radius = a.config(session.task, false)
                .densityDpi / 160f
                * MotionStyle.radius(placement.scale(), session.defaultScale)
                * session.radiusFactor;
        return Math.min(
                Math.min(
                        radius,
                        Math.min(placement.width(), placement.height())
                                * placement.scale() / 2f
                ) / placement.scale(),
                parent.height() / 2f
        );
    }

    void configurationChanged(Object key) {
        Session session = sessionFor(key);
        // This is skipped while refreshingGeometry is set, so a configuration change caused by our
        // own refresh does not mark the geometry dirty again and loop.
        if (session != null && !session.refreshingGeometry)
            session.geometryDirty = true;
        if (!owns(key) || handler == null || refreshQueued) return;
        // Coalesces bursts of changes into one posted refresh. The flag is cleared before
        // iterating, so a change that arrives during the refresh can queue another pass.
        refreshQueued = true;
        handler.post(() -> {
            refreshQueued = false;
            for (Session item : sessions) {
                if (!visible(item) || item.restoring) continue;
                try {
                    refresh(item);
                } catch (Throwable error) {
                    failure(item, error);
                }
            }
        });
    }

    private void failure(Session session, Throwable error) {
        // restoring is set at once, so apply and tick stop touching the session. Recovery is
        // posted and runs only if the session is still tracked when it executes. With no handler,
        // only the flag is set.
        session.restoring = true;
        Handler target = handler;
        if (target != null) {
            target.post(() -> {
                if (sessions.contains(session))
                    recover("\u9002\u914d\u5f02\u5e38\uff1a"
                            + FrameworkAccess.reason(error));
            });
        }
    }


    /**
     * uid 10000 and above is the application uid range on Android, so system uids never continue
     * hidden. The lease binder must also still be alive.
     */
    private boolean continueHidden(Session session) {
        return continuationReady && continuation != null
                && keepEdgeAwake && visible(session) && !session.restoring
                && !session.closing && !session.parked && !session.fullTransition
                && session.edgeHidden
                && "mini".equals(session.frame) && session.uid >= 10000
                && session.lease != null && session.lease.isBinderAlive();
    }

    boolean continueHiddenTask(Object task) {
        try {
            // Any failure here, including a missing task or session, answers false.
            synchronized (lock) {
                return !(boolean) a.field(atm, "mShuttingDown")
                        && continueHidden(sessionFor(a.call(task, "getTask")));
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    boolean continueHiddenActivity(Object activity) {
        try {
            synchronized (lock) {
                Object task = a.call(activity, "getTask");
                Session session = sessionFor(task);
                return !(boolean) a.field(atm, "mShuttingDown")
                        && continueHidden(session)
                        && a.call(task, "topRunningActivity") == activity
                        && !(boolean) a.field(activity, "finishing")
                        && a.bool(activity, "attachedToProcess");
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    private void updateContinuation() {
        if (continuation == null || lock == null) return;
        Map<Integer, String> desired = new HashMap<>();
        synchronized (lock) {
            // desired is built under lock, but the continuation is updated outside it. Sessions
            // sharing a uid collapse into one map entry.
            for (Session other : sessions)
                if (continueHidden(other)) desired.put(other.uid, other.pkg);
        }
        continuation.update(desired);
    }

    private void updateScreenState(Session session) throws Exception {
        var power = context.getSystemService(PowerManager.class);
        var keyguard = context.getSystemService(KeyguardManager.class);
        // The screen counts as suspended while it is non-interactive or the keyguard is locked.
        // Work below happens only on a change.
        boolean suspended = !power.isInteractive() || keyguard.isKeyguardLocked();
        if (session.screenSuspended == suspended) return;
        session.screenSuspended = suspended;
        if (!suspended) {
            // On resume, activities are made visible and resumed before the frame is redrawn.
            a.call(root, "ensureActivitiesVisible");
            a.call(root, "resumeFocusedTasksTopActivities");
        }
        if (a.bool(session.task, "isAttached")) {
            renderFrame(session);
            a.call(wms, "requestTraversal");
        }
        log.accept((suspended ? "SCREEN_SUSPEND" : "SCREEN_RESUME")
                + " task=" + session.taskId + " frame=" + session.frame);
        report(suspended ? "SCREEN_SUSPEND" : "SCREEN_RESUME");
    }

    private void traceVisibleRuntime(Session session, Object display) {
        try {
            Object top = a.call(session.task, "topRunningActivity");
            Object input = a.field(display, "mCurrentFocus");
            Object focusedTask = a.focused.invoke(root);
            String value = session.frame + "/"
                    + a.call(top, "getState")
                    + "/input=" + (input != null
                    && a.call(input, "getTask") == session.task)
                    + "/focusedTask=" + (focusedTask == null ? -1
                    : (int) a.field(focusedTask, "mTaskId"));
            if (!value.equals(session.lastRuntimeState)) {
                session.lastRuntimeState = value;
                log.accept("VISIBLE_RUNTIME task=" + session.taskId
                        + " state=" + value
                        + " focusable=" + a.bool(session.task, "isFocusable"));
            }
        } catch (Exception | LinkageError error) {
            // Failures are logged once, until a successful trace replaces the marker state.
            if (!"diagnostic-unavailable".equals(session.lastRuntimeState)) {
                log.accept("VISIBLE_RUNTIME_UNAVAILABLE "
                        + FrameworkAccess.reason(error));
            }
            session.lastRuntimeState = "diagnostic-unavailable";
        }
    }

    private void tick(Session session) {
        // The loop stops rescheduling once the session is gone, restoring, or a recovery is
        // running.
        if (!sessions.contains(session) || session.restoring || recovering) return;
        try {
            if (!visible(session)) {
                synchronized (lock) {
                    if (find(session.taskId) != session.task
                            || a.call(session.task, "topRunningActivity") == null) {
                        retire(session);
                        return;
                    }
                    apply(session);
                }
                // Polling intervals are 1s while not visible, 500ms while the screen is suspended,
                // and 250ms otherwise.
                handler.postDelayed(() -> tick(session), 1000);
                return;
            }
            // A dead lease means the controlling process is gone, so the whole group is recovered.
            if (!session.lease.isBinderAlive()) {
                session.closing = true;
                recover("SystemUI 控制进程退出");
                return;
            }
            synchronized (lock) {
                if (find(session.taskId) != session.task
                        || a.call(session.task, "topRunningActivity") == null) {
                    // When the task has ended and other sessions remain, the engine tries to
                    // return to one. Polling continues only if this session is still the active
                    // one.
                    if (sessions.size() > 1 && !session.closing
                            && returnFromTask(session)) {
                        if (active == session && !session.restoring) {
                            handler.postDelayed(() -> tick(session), 250);
                        }
                        return;
                    }
                    finishGroup(session, false, "\u5e94\u7528\u4efb\u52a1\u5df2\u7ed3\u675f");
                    return;
                }
                updateScreenState(session);
                handler.post(this::updateContinuation);
                if (session.screenSuspended) {
                    if (continueHidden(session)) {
                        resumeMini(session);
                        traceVisibleRuntime(
                                session,
                                a.call(
                                        session.task,
                                        "getDisplayContent"
                                )
                        );
                    }
                    handler.postDelayed(() -> tick(session), 500);
                    return;
                }
                Object display = a.call(session.task, "getDisplayContent");
                if (display == null) throw new IllegalStateException("\u4efb\u52a1\u5df2\u79bb\u5f00\u663e\u793a\u5668");
                if (!a.animating(session.task)) resumeMini(session);
                repairNormalFocus(session);
                traceVisibleRuntime(session, display);
                Rect bounds = (Rect) a.call(display, "getBounds");
                // updateOrientation runs only when the session is not transitioning, because of
                // the short-circuit. The else below pairs with this outer if, so a changed
                // orientation always refreshes, even when the display size is unchanged.
                if (session.transitioning || !updateOrientation(session))
                    if (session.displayW == bounds.width() && session.displayH == bounds.height()) {
                        if (!session.transitioning
                                && !a.animating(session.task)) {
                            apply(session);
                            a.call(wms, "requestTraversal");
                        }
                    } else {
                        refresh(session);
                    }
                else
                    refresh(session);
            }
            // Status is reported at most once per second, even though ticks run every 250ms.
            if (SystemClock.elapsedRealtime() >= session.nextStatus) {
                session.nextStatus = SystemClock.elapsedRealtime() + 1000;
                report("TICK");
            }
            handler.postDelayed(() -> tick(session), 250);
        } catch (Throwable error) {
            failure(session, error);
        }
    }

    private JSONObject encode(Session session) throws Exception {
        JSONObject value = new JSONObject()
                .put("version", 4)
                .put("taskId", session.taskId)
                .put("userId", session.userId)
                .put("package", session.pkg)
                .put("token", session.token)
                .put("component", session.component)
                .put("baseId", session.baseId == null
                        ? JSONObject.NULL : session.baseId)
                .put("cropX", session.crop.x)
                .put("cropY", session.crop.y)
                .put("mode", session.mode)
                .put("bounds", session.bounds.flattenToString())
                .put("alwaysOnTop", session.alwaysOnTop)
                .put("topState", session.topState)
                .put("forceTranslucent", session.forceTranslucent);
        if (session.originalConfig != null) {
            // The configuration is stored as a marshalled Parcel in Base64. The Parcel is recycled
            // in every case.
            Parcel target = Parcel.obtain();
            try {
                session.originalConfig.writeToParcel(target, 0);
                value.put("originalConfig", Base64.encodeToString(target.marshall(), Base64.NO_WRAP));
            } finally {
                target.recycle();
            }
        }
        return value;
    }

    private void writeJournal(List<Session> values) throws Exception {
        // With no sessions, the file is removed so that nothing is restored later.
        if (values.isEmpty()) {
            journal.delete();
            return;
        }
        JSONArray serialized = new JSONArray();
        for (Session item : values) serialized.put(encode(item));
        byte[] value = new JSONObject()
                .put("version", 5)
                .put("sessions", serialized)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
        // Writing enforces the same 256 KiB cap as reading, so a journal that is written can
        // always be read back.
        if (value.length > 256 * 1024)
            throw new IOException("\u6062\u590d\u8bb0\u5f55\u8fc7\u5927");
        FileOutputStream output = null;
        try {
            output = journal.startWrite();
            output.write(value);
            journal.finishWrite(output);
        } catch (Exception failure) {
            // failWrite discards the partial write, so the previously committed journal stays in
            // place.
            if (output != null) journal.failWrite(output);
            throw failure;
        }
    }

    private void save(Session session) throws Exception {
        List<Session> next = new ArrayList<>(sessions);
        // A session that is already present is rewritten in place rather than duplicated.
        if (!next.contains(session)) next.add(session);
        writeJournal(next);
        // The journal is written before the in-memory list is swapped. If the write throws,
        // sessions stays as it was and the caller sees the error.
        sessions = List.copyOf(next);
        handler.post(this::updateContinuation);
    }

    private Session decode(JSONObject value) throws Exception {
        Session restored = new Session();
        int version = value.getInt("version");
        restored.taskId = value.getInt("taskId");
        restored.userId = value.getInt("userId");
        restored.pkg = value.getString("package");
        restored.token = value.getString("token");
        restored.component = value.getString("component");
        // Version 1 entries carry no baseId or crop, so the token stands in as baseId and crop
        // stays null.
        restored.baseId = version == 1 ? restored.token
                : value.isNull("baseId") ? null : value.getString("baseId");
        restored.crop = version == 1 ? null
                : new Point(value.getInt("cropX"), value.getInt("cropY"));
        if (value.has("originalConfig")) {
            byte[] bytes = Base64.decode(value.getString("originalConfig"), Base64.NO_WRAP);
            Parcel source = Parcel.obtain();
            try {
                source.unmarshall(bytes, 0, bytes.length);
                source.setDataPosition(0);
                restored.originalConfig = Configuration.CREATOR.createFromParcel(source);
            } finally {
                source.recycle();
            }
        }
        restored.mode = value.getInt("mode");
        restored.bounds = Rect.unflattenFromString(value.getString("bounds"));
        restored.topState = value.getInt("topState");
        restored.alwaysOnTop = value.getBoolean("alwaysOnTop");
        // Entries older than version 3 never force translucency and are not marked to restore it.
        restored.forceTranslucent = version >= 3
                && value.getBoolean("forceTranslucent");
        restored.restoreTranslucent = version >= 3;
        // Fields are parsed before this check, so a missing key throws JSONException first. Only
        // entry versions 1 through 4 are accepted. The userId must be 0, mode 0 or 1, topState 0
        // or 2, and alwaysOnTop false. Stored bounds must be empty; a non-empty Rect is rejected.
        if (version < 1 || version > 4
                || !Wire.allowedPackage(restored.pkg)
                || !Wire.validToken(restored.token)
                || ComponentName.unflattenFromString(restored.component) == null
                || !restored.pkg.equals(ComponentName.unflattenFromString(restored.component)
                .getPackageName())
                || restored.userId != 0 || restored.taskId < 0
                || (restored.mode != 0 && restored.mode != 1)
                || restored.bounds == null || !restored.bounds.isEmpty()
                || restored.alwaysOnTop
                || (restored.topState != 0 && restored.topState != 2)) {
            throw new IOException("恢复记录不匹配");
        }
        return restored;
    }

    private List<Session> readJournal() throws Exception {
        byte[] value = journal.readFully();
        if (value.length > 256 * 1024)
            throw new IOException("\u6062\u590d\u8bb0\u5f55\u8fc7\u5927");
        JSONObject parsed = new JSONObject(new String(value, StandardCharsets.UTF_8));
        // Version 5 is the multi-session format, holding 1 to 8 entries with distinct task ids.
        // Any other top-level version is decoded as a single entry, whose own version check then
        // applies.
        if (parsed.getInt("version") == 5) {
            JSONArray serialized = parsed.getJSONArray("sessions");
            if (serialized.length() == 0 || serialized.length() > 8)
                throw new IOException("\u6062\u590d\u4efb\u52a1\u6570\u91cf\u5f02\u5e38");
            List<Session> values = new ArrayList<>();
            Set<Integer> tasks = new HashSet<>();
            for (int index = 0; index < serialized.length(); index++) {
                Session session = decode(serialized.getJSONObject(index));
                if (!tasks.add(session.taskId))
                    throw new IOException("恢复任务重复");
                values.add(session);
            }
            return List.copyOf(values);
        }
        return List.of(decode(parsed));
    }

}
