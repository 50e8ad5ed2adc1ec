package dev.local.sunwindowdemo;

import android.app.ActivityOptions;
import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Consumer;

final class WindowEngine {
    private static final String RECORD = "/data/system/sunwindow-demo5.json";
    private static final String ACTION_RESULT = "dev.nativecomplements.module.RESULT";
    private static final String PERMISSION = "dev.nativecomplements.module.CONTROL";
    private static final int PROTOCOL = 16;
    private final Consumer<String> log;
    final FrameworkAccess frameworkAccess;
    private final AtomicFile journal = new AtomicFile(new File(RECORD));
    private Context context;
    private Handler handler;
    private Object root;
    private WindowAudio audio;
    private Object lock;
    private volatile Session active;
    private volatile Session pinned;
    private Session pendingRecovery;
    private String last = "后端正在初始化";
    private int endedTaskId = -1;
    private IBinder frameSink;
    private IBinder uiLease;
    private boolean uiReady;
    private long uiSeen;
    private String uiTouch = "尚未收到角落触摸";
    private long frameSequence;

    private void fillFrame(Intent result, Session session) {
        // Without a session, while it is restoring, or before it has a placement, no frame extras
        // are written, so receivers must handle their absence.
        if (session == null || session.restoring || session.placement == null) return;
        // The placement is volatile, so it is read once and every frame value below comes from the
        // same snapshot.
        Geometry.Placement placement = session.placement;
        result.putExtra("token", session.token)
                .putExtra("package", session.pkg)
                .putExtra("taskId", session.taskId)
                .putExtra("frame", session.frame)
                .putExtra("x", placement.x())
                .putExtra("y", placement.y())
                .putExtra("width", placement.width() * placement.scale())
                .putExtra("height", placement.height() * placement.scale())
                .putExtra("scale", placement.scale())
                .putExtra("normalScale", session.defaultScale)
                .putExtra("appLandscape", session.landscape)
                .putExtra("logicalW", placement.width())
                .putExtra("logicalH", placement.height())
                .putExtra("transitioning", session.transitioning
                        || session.rotation.active() || session.cover != null)
                .putExtra("fullTransition", session.fullTransition)
                .putExtra("transitionHandle", session.transitionHandle)
                .putExtra("presented", session.presented && !session.rotation.active())
                .putExtra("inputPending", entryInputPending(session))
                .putExtra("nativeHandle", true)
                .putExtra("barAlpha", session.barAlpha)
                // Default bar colour when the task has no decoration
                .putExtra("barColor", session.decoration == null
                        ? -986382 : session.decoration.color())
                .putExtra("miniLarge", session.miniLarge)
                .putExtra("edgeHidden", session.edgeHidden)
                .putExtra("edgeSide", session.edgeSide)
                .putExtra("edgeBarDragging", session.edgeBarDragging)
                .putExtra("edgeBarCenterX", session.edgeBarCenterX)
                .putExtra("edgeBarCenterY", session.edgeBarCenterY)
                .putExtra("edgeCenterY", session.miniPlacement == null
                        ? placement.y() + placement.height() * placement.scale() / 2f
                        : session.miniPlacement.y() + session.miniPlacement.height()
                        * session.miniPlacement.scale() / 2f)
                .putExtra("muted", audio != null && audio.isMuted(session.uid));
        // The safe-area extras and the margin are only sent when safe bounds are known.
        if (session.safeBounds != null) {
            result.putExtra("safeLeft", session.safeBounds.left)
                    .putExtra("safeTop", session.safeBounds.top)
                    .putExtra("safeRight", session.safeBounds.right)
                    .putExtra("safeBottom", session.safeBounds.bottom)
                    .putExtra("placementMargin", session.placementMargin);
        }
    }

    /**
     * The pinned session is read once from the volatile field so the null and restoring checks and
     * the fill all see the same session.
     */
    private void fillVisibleFrames(Intent result) {
        result.putExtra("normalOccupied", normalOccupied());
        Session pinnedSession = pinned;
        if (pinnedSession == null || pinnedSession.restoring) return;
        // The nested frame reuses the current sequence without incrementing it, so it matches the
        // report that carries it.
        Intent frame = new Intent()
                .putExtra("protocol", PROTOCOL)
                .putExtra("state", "active")
                .putExtra("sequence", frameSequence);
        fillFrame(frame, pinnedSession);
        result.putExtra("pinnedFrame", frame);
    }

    /**
     * This goes straight to the frame sink instead of being broadcast. If the transmit fails, the
     * sink is dropped and is not used again until it is reassigned.
     */
    private void frameReport(String event) {
        Intent result = new Intent(ACTION_RESULT)
                .putExtra("protocol", PROTOCOL)
                .putExtra("event", event)
                .putExtra("state", "active")
                .putExtra("sequence", ++frameSequence);
        fillFrame(result, active);
        fillVisibleFrames(result);
        fillOpenWait(result);
        if (!Wire.transmit(frameSink, result)) frameSink = null;
    }

    private void environment(Intent result) {
        // Any exception becomes environmentError. Extras added before the failure stay in the
        // intent.
        synchronized (lock) {
            try {
                Object focused = frameworkAccess.focused.invoke(root);
                // Empty when there is no focused root task or it has no running activity.
                String foreground = "";
                if (focused != null) {
                    Object top = frameworkAccess.call(focused, "topRunningActivity");
                    if (top != null)
                        foreground = (String) frameworkAccess.field(top, "packageName");
                }
                result.putExtra("foreground", foreground);
                Object display = frameworkAccess.call(root, "getDefaultDisplay");
                Object imeTarget = frameworkAccess.call(display, "getImeWindow");
                boolean ime = imeTarget != null && frameworkAccess.bool(imeTarget, "isVisible");
                Rect displayBounds = (Rect) frameworkAccess.call(display, "getBounds");
                Object insetsState = frameworkAccess.call(
                        frameworkAccess.call(display, "getInsetsStateController"),
                        "getRawInsetsState");
                Insets imeInsets = (Insets) frameworkAccess.call(insetsState,
                        "calculateInsets", new Class[]{Rect.class, Rect.class, int.class,
                                boolean.class}, new Object[]{displayBounds, displayBounds,
                                WindowInsets.Type.ime(), false});
                result.putExtra("imeVisible", ime)
                        .putExtra("imeTop", ime && imeInsets.bottom > 0
                                ? displayBounds.bottom - imeInsets.bottom : Integer.MAX_VALUE);
                Object focusedWindow = frameworkAccess.field(display, "mCurrentFocus");
                boolean systemOverlay = false;
                if (focusedWindow != null) {
                    WindowManager.LayoutParams window = (WindowManager.LayoutParams) frameworkAccess.field(
                            focusedWindow, "mAttrs");
                    String title = String.valueOf(window.getTitle());
                    // Windows from SystemUI whose title starts with "NativeComplements" are not
                    // counted as a system overlay.
                    systemOverlay = "com.android.systemui".equals(window.packageName)
                            && !title.startsWith("NativeComplements");
                    result.putExtra("systemOverlayTitle", title);
                }
                result.putExtra("systemOverlay", systemOverlay);
            } catch (Exception error) {
                result.putExtra("environmentError", FrameworkAccess.reason(error));
            }
        }
    }

    private void report(String event) {
        // Reports are silently skipped until a context is available.
        if (context == null) return;
        Session session = active;
        // With no session, a journal file on disk means recovery, and otherwise the state is idle.
        // A session that is restoring also reports recovery.
        String state = session == null ? (journal.getBaseFile().exists() ? "recovery" : "idle")
                : session.restoring ? "recovery" : "active";
        String detail = last + "\n\n" + capabilities()
                + (session == null ? "" : "\n" + describe(session));
        Session recover = pendingRecovery;
        Intent result = new Intent(ACTION_RESULT)
                .setPackage("dev.nativecomplements.module")
                .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
                .putExtra("event", event)
                .putExtra("state", state)
                .putExtra("report", detail)
                .putExtra("protocol", PROTOCOL)
                .putExtra("hasJournal", journal.getBaseFile().exists())
                .putExtra("endedTaskId", endedTaskId)
                .putExtra("sequence", ++frameSequence)
                .putExtra("hostConnected", uiReady && uiLease != null
                        && uiLease.isBinderAlive()
                        && SystemClock.elapsedRealtime() - uiSeen < 3_000)
                .putExtra("lastTouch", uiTouch);
        environment(result);
        // A binder cannot be put directly into an intent extra, so it travels inside a Bundle.
        Bundle binder = new Bundle();
        binder.putBinder("controlChannel", controlChannel);
        result.putExtras(binder);
        fillFrame(result, session);
        fillVisibleFrames(result);
        fillOpenWait(result);
        result.putExtra("immersive", backgroundImmersive(session));
        // Recovery target details are only attached in the recovery state and when a pending
        // recovery exists.
        if ("recovery".equals(state) && recover != null) {
            result.putExtra("recoverPackage", recover.pkg)
                    .putExtra("recoverToken", recover.token)
                    .putExtra("recoverComponent", recover.component);
        }
        // The intent is fully built before posting. Changes made to the session after this point
        // do not appear in this report.
        handler.post(() -> {
            try {
                // The first send is limited to receivers holding PERMISSION in the module package.
                context.sendBroadcast(result, PERMISSION, BroadcastOptions.makeBasic()
                        .setShareIdentityEnabled(true).toBundle());
                // The copy sent to SystemUI requires no permission. It keeps the registered-only
                // flag.
                context.sendBroadcast(new Intent(result)
                                .setPackage("com.android.systemui"),
                        null, BroadcastOptions.makeBasic()
                                .setShareIdentityEnabled(true).toBundle());
            } catch (Throwable error) {
                // Send failures are logged and never reach the caller.
                log.accept("RESULT_SEND_FAILED " + FrameworkAccess.reason(error));
            }
        });
    }

    /**
     * A separate IllegalStateException subtype, so callers can tell "retry after the transition"
     * apart from other state errors.
     */
    private static final class EntryNotReady extends IllegalStateException {
        EntryNotReady() {
            super("等待当前任务转场结束后再试");
        }
    }

    private record SwitchStart(Session from, Session target, boolean created,
                               long generation) {}

    private static final class Session {
        Rect bounds;
        long startedAt = SystemClock.elapsedRealtime();
        final RotationGate rotation = new RotationGate();
        /**
         * Transitions are tracked by identity, not equals(), so distinct objects that compare
         * equal are still kept apart.
         */
        final Set<Object> rotationTransitions = Collections.newSetFromMap(
                new IdentityHashMap<>());
        boolean forceTranslucent;
        TaskCover cover;
        boolean coverFullscreen;
        boolean coverDrawn;
        TaskDecoration decoration;
        String token;
        int taskId;
        int userId;
        /**
         * Stays -1 until a uid is known. The muted flag is looked up with this value.
         */
        int uid = -1;
        String pkg;
        String component;
        float defaultScale;
        boolean landscape;
        Rect safeBounds;
        float placementMargin;
        Object task;
        Object parent;
        IBinder lease;
        IBinder.DeathRecipient death;
        volatile Geometry.Placement placement;
        Intent entryControl;
        String recoveryReason;
        boolean parked;
        boolean resizing;
        boolean surfaceHidden;
        volatile boolean restoring;
        boolean geometryDirty;
        volatile float radiusFactor = 1f;
        volatile float barAlpha = 1f;
        volatile float opacity = 1f;
        Geometry.Placement miniPlacement;
        boolean miniLarge;
        Rect miniBounds;
        boolean edgeHidden;
        int edgeSide;
        boolean edgeBarDragging;
        float edgeBarCenterX;
        float edgeBarCenterY;
        Geometry.Placement miniDragBase;
        float miniDragOpacity;
        int edgeDragSide;
        Geometry.Placement edgeDragMini;
        Geometry.Placement edgeDragBase;
        boolean returning;
        Session returnTo;
        boolean refreshingGeometry;
        boolean restoreForeground;
        int mode;
        String frame = "normal";
        Geometry.Placement normalPlacement;
        int orientationRequest;
        Object orientationActivity;
        Configuration originalConfig;
        boolean orientationBaseline;
        boolean entering;
        boolean entryStarted;
        boolean entryFade;
        boolean closing;
        boolean backRequested;
        boolean backComplete;
        volatile boolean transitioning;
        volatile boolean fullTransition;
        volatile boolean transitionHandle;
        volatile boolean presented;
        volatile boolean screenSuspended;
        boolean restoreTranslucent;
        Point crop;
        Rect lastSurfaceCrop;
        int animationRev;
        String lastRuntimeState;
        TaskVisibilityGuard startMask;
        TaskVisibilityGuard rotationMask;
        boolean rotationProbeQueued;
        String baseId;
        int logicalShort;
        long nextStatus;
        boolean alwaysOnTop;
        boolean endOnClose;
        int topState;
        int displayW;
        int displayH;
        /**
         * Stays -1 until a display rotation has been recorded.
         */
        int displayRotation = -1;
    }

    private record ShareStarted(Session target, Session displaced, Session previous,
                                Session previousPinned) {}

    private record ShareReused(Session target) {}

    record ShareLaunch(Object request, ActivityOptions options, IBinder lease, Object sourceTask,
                       boolean nativeFullscreen) {}

    private record BackPreparation(Object task, String token, TaskVisibilityGuard mask,
                                   TaskCover cover, IBinder lease) {}

    record BackRoot(Object activity, Object window, Object display, int uid, int taskId) {}

    record NativeForeground(Object task, String pkg, int userId, Object display, int mode,
                            boolean owned) {}
}
