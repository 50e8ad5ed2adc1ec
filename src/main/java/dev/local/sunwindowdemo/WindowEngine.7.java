package dev.local.sunwindowdemo;

import android.animation.TimeInterpolator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Choreographer;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.PathInterpolator;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

final class WindowEngine {
    private static final String ORIENTATION_MEMORY = "/data/system/nativecomplements-window-orientation.json";
    private static final long ENTRY_POLL = 32, ENTRY_LIMIT = 1800;
    private static final int ALWAYS_ON_TOP_OFF = 2;
    private static final long ENTERING = 320, LEAVING = 336;

    final FrameworkAccess a;
    private final Consumer<String> log;
    private volatile long openGeneration;
    private Context context;
    private Handler handler;
    private Choreographer frames;
    private volatile Session active;
    private Object root;
    private Object wms;
    private Object atm;
    private Object lock;
    private BackPreparation backPreparation;
    private final WindowOrientation orientations = new WindowOrientation(new File(ORIENTATION_MEMORY));
    private final AtomicBoolean orientationSaveQueued = new AtomicBoolean();
    private final PathInterpolator modeCurve = new PathInterpolator(.2f, 0f, 0f, 1f);
    // Task currently being checked for resizable freeform support.
    private final ThreadLocal<Object> resizeCandidate = new ThreadLocal<>();

    private void animate(Session s, Geometry.Placement from, Geometry.Placement to, boolean full,
                         float fromBar, float toBar) {
        int revision = s.animationRev;
        s.transitioning = true;
        s.transitionHandle = fromBar > 0 || toBar > 0;
        float scale = Settings.Global.getFloat(
                context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        boolean resizeBar = fromBar != toBar;
        // Choreographer frame times are in nanoseconds, so the duration is scaled to match. For
        // example, 320 ms at an animator scale of 0.5 gives 160,000,000 ns. A scale of 0 gives 0,
        // which finishes on the first drawn frame.
        long duration = Math.max(0, Math.round((full || resizeBar ? ENTERING : LEAVING) * 1_000_000L * scale));
        // A bar resize takes the same longer duration and curve as a full-screen transition. Only
        // a plain placement change uses the shorter accelerate-decelerate timing.
        TimeInterpolator curve = full || resizeBar ? modeCurve : new AccelerateDecelerateInterpolator();
        frames.postFrameCallback(new Choreographer.FrameCallback() {
            long began = -1, lastFrame = -1, previousDraw = -1;
            int callbacks;
            int nativeWaits;
            long maxGap, maxWork;

            @Override public void doFrame(long current) {
                // A hidden, restoring or superseded session stops the callback chain without
                // touching placement. A changed animationRev means this animation is stale.
                if (!visible(s) || s.restoring || s.animationRev != revision) return;
                try {
                    synchronized (lock) {
                        if (s.screenSuspended || s.rotation.active()
                                || a.presentationLeashed(s.task)) {
                            nativeWaits++;
                            // 屏幕关闭或系统旋转冻结期间不消耗真实过渡时间。
                            if (began >= 0 && lastFrame >= 0) began += current - lastFrame;
                            lastFrame = current;
                            frames.postFrameCallback(this);
                            return;
                        }
                    }
                    // The clock starts on the first frame that actually draws, so frames spent
                    // waiting above do not shorten the transition.
                    if (began < 0) began = current;
                    lastFrame = current;
                    float t = duration == 0 ? 1 : Math.min(1, (float) (current - began) / duration);
                    // Forcing exactly 1 at the end makes the final placement and bar alpha land on
                    // the target values instead of an interpolated approximation.
                    float eased = t == 1 ? 1 : curve.getInterpolation(t);
                    long workStart = SystemClock.elapsedRealtimeNanos();
                    synchronized (lock) {
                        s.placement = MotionStyle.interpolate(from, to, eased);
                        // Corner radius shrinks to zero only when heading to full screen. Every
                        // other transition keeps full rounding.
                        s.radiusFactor = full ? 1f - eased : 1f;
                        s.barAlpha = fromBar + (toBar - fromBar) * eased;
                        renderFrame(s);
                    }
                    callbacks++;
                    maxWork = Math.max(maxWork, SystemClock.elapsedRealtimeNanos() - workStart);
                    if (previousDraw >= 0) maxGap = Math.max(maxGap, current - previousDraw);
                    previousDraw = current;
                    frameReport("STATE");
                    if (t < 1) {
                        frames.postFrameCallback(this);
                    } else {
                        log.accept("ANIMATION_END frame=" + s.frame + " full=" + full
                                + " callbacks=" + callbacks
                                + " nativeWaits=" + nativeWaits
                                + " maxCallbackGapMs=" + maxGap / 1_000_000f
                                + " maxWorkMs=" + maxWork / 1_000_000f);
                        s.transitioning = false;
                        if (full) finishGroup(s, true, "小窗动画进入全屏");
                        else {
                            synchronized (lock) {
                                // Mini frames are never focusable. Focus is recomputed and the top
                                // activities resumed only after the final frame, not during
                                // motion.
                                a.call(s.task, "setFocusable", new Class[]{boolean.class},
                                        !"mini".equals(s.frame));
                                if (resizeBar && !"mini".equals(s.frame)) focusExpanded(s);
                                a.call(wms, "updateFocusedWindowLocked",
                                        new Class[]{int.class, boolean.class},
                                        0, true);
                                a.call(root, "resumeFocusedTasksTopActivities");
                                resumeMini(s);
                                a.call(wms, "requestTraversal");
                            }
                            report("STATE_END");
                        }
                    }
                } catch (Throwable t) {
                    failure(s, t);
                }
            }
        });
    }

    private Object find(int taskId) throws Exception {
        return a.lookup.invoke(root, taskId, 0);
    }

    private Session snapshot(int taskId, String pkg, String token) throws Exception {
        return snapshot(taskId, pkg, token, false);
    }

    private Session snapshot(int taskId, String pkg, String token, boolean freeform) throws Exception {
        // A negative id selects the currently focused task. The session therefore reads the real
        // id from the task itself.
        Object task = taskId < 0 ? a.focused.invoke(root) : find(taskId);
        if (task == null) throw new IllegalStateException("目标任务不存在");
        Session s = new Session();
        s.task = task;
        s.taskId = (Integer) a.field(task, "mTaskId");
        s.userId = (Integer) a.field(task, "mUserId");
        s.pkg = pkg;
        s.token = token;
        ComponentName component = (ComponentName) a.field(task, "realActivity");
        if (component == null || !pkg.equals(component.getPackageName()))
            throw new IllegalStateException("应用身份不匹配");
        s.component = component.flattenToString();
        Object top = a.call(task, "topRunningActivity");
        if (top != null) s.uid = a.integer(top, "getUid");
        Intent base = (Intent) a.call(task, "getBaseIntent");
        s.baseId = base == null ? null : base.getIdentifier();
        // The diagnostic package is accepted only when its base intent identifier equals the
        // token.
        if ("dev.nativecomplements.module".equals(pkg) && !token.equals(s.baseId))
            throw new IllegalStateException("诊断任务标识不匹配");
        Point surfaceSize = (Point) a.field(task, "mLastSurfaceSize");
        s.crop = new Point(surfaceSize.x, surfaceSize.y);
        // A negative surface size means the task has no usable crop yet.
        if (s.crop.x < 0 || s.crop.y < 0) throw new IllegalStateException("原始裁剪不可用");
        validate(task, freeform);
        // Windowing modes: 0 undefined, 1 fullscreen, 5 freeform.
        boolean retryFreeform = freeform
                && a.integer(task, "getWindowingMode") == 5
                && !a.bool(task, "isAlwaysOnTop");
        // Without the freeform retry, only a focusable fullscreen task that is not always-on-top
        // qualifies.
        if (!retryFreeform && (a.integer(task, "getWindowingMode") != 1
                || a.bool(task, "isAlwaysOnTop")
                || !a.bool(task, "isFocusable")))
            throw new IllegalStateException("只接管普通全屏或直接关联的 freeform 任务");
        Object windowConfig = a.windowConfig(task, true);
        // The configuration is copied so later changes to the task do not alter the recorded
        // original.
        s.originalConfig = new Configuration(a.config(task, true));
        s.mode = a.integer(windowConfig, "getWindowingMode");
        s.topState = (Integer) a.field(windowConfig, "mAlwaysOnTop");
        s.bounds = new Rect((Rect) a.call(windowConfig, "getBounds"));
        if (retryFreeform) {
            // 原始语义固定为普通全屏。
            s.originalConfig = new Configuration();
            Object config = a.field(s.originalConfig, "windowConfiguration");
            a.call(config, "setWindowingMode", new Class[]{int.class},
                    1);
            a.call(config, "setAlwaysOnTop", new Class[]{int.class},
                    ALWAYS_ON_TOP_OFF);
            s.mode = 1;
            s.topState = ALWAYS_ON_TOP_OFF;
            // Empty bounds mean a restore fills the display instead of keeping the freeform
            // rectangle.
            s.bounds.setEmpty();
        }
        // The recorded request must be undefined or fullscreen, with no override bounds and
        // always-on-top unset or explicitly off.
        if ((s.mode != 0
                && s.mode != 1)
                || !s.bounds.isEmpty()
                || (s.topState != 0
                && s.topState != ALWAYS_ON_TOP_OFF))
            throw new IllegalStateException("原请求配置不是标准全屏");
        s.alwaysOnTop = false;
        s.parent = a.call(task, "getParent");
        BackPreparation prepared = backPreparation;
        // For a task prepared for this same token, the translucency recorded before preparation is
        // used, not the task's current flag.
        s.forceTranslucent = prepared != null && prepared.task == task
                && prepared.token.equals(token) ? prepared.mask.originalTranslucent()
                : a.bool(task, "isForceTranslucent");
        s.restoreTranslucent = true;
        Rect logical = (Rect) a.call(
                a.call(task, "getDisplayContent"), "getBounds");
        s.logicalShort = Math.min(logical.width(), logical.height());
        s.landscape = initialLandscape(top, pkg, s.userId);
        s.orientationActivity = top;
        s.orientationRequest = top == null ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : a.integer(top, "getRequestedOrientation");
        s.orientationBaseline = true;
        log.accept("INITIAL_ORIENTATION task=" + s.taskId + " landscape=" + s.landscape
                + " request=" + s.orientationRequest);
        return s;
    }

    private void validate(Object task) throws Exception {
        validate(task, false);
    }

    private boolean waitStart(Intent start) {
        long now = SystemClock.elapsedRealtime();
        long began = start.getLongExtra("entryBegan", now);
        // Retries stop once 1800 ms have passed since the first attempt. The caller then receives
        // false.
        if (now - began >= ENTRY_LIMIT) return false;
        if (!start.hasExtra("entryBegan")) log.accept("ENTRY_WAIT task=" + start.getIntExtra("taskId", -1));
        // The first attempt's start time travels in the extra, so every retry measures against the
        // same deadline. The wait is logged only once.
        Intent command = new Intent(start).putExtra("entryBegan", began);
        long generation = openGeneration;
        handler.postDelayed(() -> {
            // If another open began in the meantime, this pending attempt is abandoned and
            // completed as failed instead of retried.
            if (generation != openGeneration) {
                cancelBackPreparation(command.getStringExtra("token"));
                completeOpen(command, false);
            } else command(command);
        }, ENTRY_POLL);
        return true;
    }

    private void validate(Object task, boolean freeform) throws Exception {
        if (a.bool(task, "isForceOpaque"))
            throw new IllegalStateException("系统已强制此任务遮挡底层，不接管");
        if (!(Boolean) a.field(atm, "mSupportsMultiWindow")
                || !(Boolean) a.field(atm, "mSupportsFreeformWindowManagement"))
            throw new IllegalStateException("ROM 未启用原生 freeform；此版保持预检，不全局强开");
        if (!a.bool(task, "isRootTask") || !a.bool(task, "isLeafTask")
                || !a.bool(task, "isAttached")
                || !a.tda.isInstance(a.call(task, "getParent")))
            throw new IllegalStateException("任务层级不受首版支持");
        Object display = a.call(task, "getDisplayContent");
        // Only the default display and user 0 are accepted.
        if (display == null || (Integer) a.field(display, "mDisplayId") != android.view.Display.DEFAULT_DISPLAY
                || (Integer) a.field(task, "mUserId") != 0)
            throw new IllegalStateException("首版只测试主用户、内置屏幕");
        // Activity type 1 is a standard application task.
        if (a.integer(task, "getActivityType") != 1)
            throw new IllegalStateException("只接管普通应用任务");
        // This distinct exception type separates a task that is still mid-transition from one that
        // can never be taken over.
        if (a.entryBusy(task, freeform)) throw new EntryNotReady();
        Object area = a.call(task, "getDisplayArea");
        // The candidate is visible to code running on this thread during the framework checks
        // below. The previous value is restored afterwards, so a nested validation leaves the
        // outer candidate in place.
        Object previous = resizeCandidate.get();
        resizeCandidate.set(task);
        try {
            if (!(Boolean) a.call(task, "supportsFreeformInDisplayArea",
                    new Class[]{a.tda}, area)
                    || !(Boolean) a.call(area, "isValidWindowingMode",
                    new Class[]{int.class, a.activity, a.task},
                    5, null, task)
                    || !a.bool(task, "isOverrideBoundsAllowed")
                    || !a.bool(task, "isOverrideWindowingModeAllowed"))
                throw new IllegalStateException("当前任务不支持可调整的 freeform");
        } finally {
            if (previous == null) resizeCandidate.remove(); else resizeCandidate.set(previous);
        }
    }

    private boolean identity(Object task, Session s) throws Exception {
        if (task == null || (Integer) a.field(task, "mTaskId") != s.taskId
                || (Integer) a.field(task, "mUserId") != s.userId) return false;
        // If the object differs, it is still treated as the same task when the base intent
        // identifier, component and package all match.
        if (s.task != null && WindowPolicy.sameLiveTask(task, s.task,
                (Integer) a.field(task, "mTaskId"), s.taskId,
                (Integer) a.field(task, "mUserId"), s.userId)) return true;
        Intent base = (Intent) a.call(task, "getBaseIntent");
        ComponentName component = (ComponentName) a.field(task, "realActivity");
        return base != null && Objects.equals(s.baseId, base.getIdentifier()) && component != null
                && s.component.equals(component.flattenToString()) && s.pkg.equals(component.getPackageName());
    }

    private boolean initialLandscape(Object top, String pkg, int userId) throws Exception {
        if (top == null) return false;
        ActivityInfo activity = (ActivityInfo) a.field(top, "info");
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(pkg);
        int application = activity.screenOrientation;
        if (launcher != null && launcher.getComponent() != null) {
            try {
                application = context.getPackageManager()
                        .getActivityInfo(launcher.getComponent(), 0).screenOrientation;
            } catch (PackageManager.NameNotFoundException missing) {
                // An unresolvable launcher activity falls back to portrait.
                return false;
            }
        }
        Boolean remembered = orientations.get(userId, pkg, activity.name);
        return WindowPolicy.initialLandscape(activity.screenOrientation, application,
                a.integer(top, "getRequestedOrientation"), remembered);
    }

    private void rememberOrientation(Session s) {
        if (s == null || s.restoring || s.orientationActivity == null || handler == null) return;
        try {
            ActivityInfo info = (ActivityInfo) a.field(s.orientationActivity, "info");
            // The compare-and-set keeps at most one flush pending. The flag is cleared before
            // flushing, so a change made during a flush queues another.
            if (orientations.remember(s.userId, s.pkg, info.name, s.landscape)
                    && orientationSaveQueued.compareAndSet(false, true))
                handler.post(() -> {
                    orientationSaveQueued.set(false);
                    try {
                        orientations.flush();
                    } catch (Exception error) {
                        log.accept("ORIENTATION_MEMORY_SAVE_FAILED " + FrameworkAccess.reason(error));
                    }
                });
        } catch (Exception error) {
            log.accept("ORIENTATION_MEMORY_UPDATE_FAILED " + FrameworkAccess.reason(error));
        }
    }

    void orientationRequested(Object top, int requested) {
        // A null lock means the engine has not been set up yet, and requests are ignored.
        Object guard = lock;
        if (guard == null) return;
        try {
            synchronized (guard) {
                Session s = sessionFor(a.call(top, "getTask"));
                // Only requests from the task's current top activity change the orientation.
                if (s == null || s.restoring || s.placement == null
                        || a.call(s.task, "topRunningActivity") != top) return;
                s.orientationBaseline = false;
                s.orientationActivity = top;
                s.orientationRequest = requested;
                s.landscape = WindowPolicy.landscape(requested, s.landscape);
                rememberOrientation(s);
            }
        } catch (Exception error) {
            log.accept("APP_ORIENTATION_OBSERVE_FAILED " + FrameworkAccess.reason(error));
        }
    }

    private boolean updateOrientation(Session s) throws Exception {
        Object top = a.call(s.task, "topRunningActivity");
        if (top == null) return false;
        int requested = a.integer(top, "getRequestedOrientation");
        // The baseline holds while the same activity repeats the same request, so the starting
        // orientation, which may come from memory, is not overridden.
        boolean initial = s.orientationBaseline && top == s.orientationActivity
                && requested == s.orientationRequest;
        if (!initial) s.orientationBaseline = false;
        boolean landscape = initial ? s.landscape
                : WindowPolicy.landscape(requested, s.landscape);
        s.orientationActivity = top;
        s.orientationRequest = requested;
        if (landscape != s.landscape) {
            log.accept("APP_ORIENTATION task=" + s.taskId + " request=" + requested
                    + " landscape=" + landscape + " activity=" + top);
            s.landscape = landscape;
        }
        rememberOrientation(s);
        // True means the placement's aspect no longer matches the orientation and needs laying out
        // again.
        return s.placement != null
                && s.placement.width() > s.placement.height() != s.landscape;
    }

    private Rect safeArea(Object display) throws Exception {
        return safeArea(display, true);
    }

    private Rect safeArea(Object display, boolean cutout) throws Exception {
        Rect bounds = (Rect) a.call(display, "getBounds");
        Rect safe = new Rect(bounds);
        boolean landscape = bounds.width() > bounds.height();
        // In landscape the stable rect and system bars are ignored, and only the cutout is
        // subtracted.
        if (!landscape && cutout)
            a.call(display, "getStableRect", new Class[]{Rect.class}, safe);
        int types = (cutout ? WindowInsets.Type.displayCutout() : 0)
                | (landscape ? 0 : WindowInsets.Type.systemBars());
        // Landscape without the cutout needs no insets, so the full display bounds are returned.
        if (types == 0) return safe;
        Object state = a.call(a.call(display,
                "getInsetsStateController"), "getRawInsetsState");
        Insets insets = (Insets) a.call(state,
                "calculateInsets", new Class[]{Rect.class, Rect.class, int.class, boolean.class},
                bounds, bounds, types, true);
        // Each edge keeps the tighter of the stable rect and the inset edge.
        safe.left = Math.max(safe.left, bounds.left + insets.left);
        safe.top = Math.max(safe.top, bounds.top + insets.top);
        safe.right = Math.min(safe.right, bounds.right - insets.right);
        safe.bottom = Math.min(safe.bottom, bounds.bottom - insets.bottom);
        return safe;
    }

    private void prepareGeometry(Session s) throws Exception {
        Object display = a.call(s.task, "getDisplayContent");
        Rect bounds = (Rect) a.call(display, "getBounds");
        Rect safe = safeArea(display);
        // The mini placement may overlap the cutout.
        Rect miniSafe = safeArea(display, false);
        int margin = Math.round(a.config(display, false).densityDpi
                / 160f * (bounds.width() > bounds.height() ? 4 : 12));
        Geometry.Placement normal = Geometry.place(s.logicalShort, s.landscape,
                safe.left, safe.top, safe.right, safe.bottom, margin);
        s.defaultScale = normal.scale();
        s.normalPlacement = normal;
        s.miniPlacement = Geometry.miniTopRight(normal, normal.scale(), miniSafe.left,
                miniSafe.top, miniSafe.right, miniSafe.bottom, (float) margin, s.miniLarge);
        s.placement = "mini".equals(s.frame) ? s.miniPlacement : normal;
        s.displayW = bounds.width();
        s.displayH = bounds.height();
        s.displayRotation = a.integer(display, "getRotation");
        s.safeBounds = new Rect(safe);
        s.miniBounds = miniSafe;
        s.placementMargin = margin;
    }

    private static final class EntryNotReady extends IllegalStateException {
        EntryNotReady() {
            super("等待当前任务转场结束后再试");
        }
    }
}
