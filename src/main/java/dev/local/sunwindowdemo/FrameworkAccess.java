package dev.local.sunwindowdemo;

import android.app.ActivityOptions;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceControl;
import android.view.WindowManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Reflective access to window manager internals. The constructor resolves every class, method and
 * field used later, so a platform that lacks one fails once here instead of midway through an
 * operation. Classes are loaded with initialize set to false, so no static initializer runs.
 */
final class FrameworkAccess {
    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, Field> fields = new HashMap<>();
    /**
     * Kept across frames and reused until a failed apply or a discarded frame closes it.
     */
    private SurfaceControl.Transaction renderTransaction;
    /**
     * Non-null only between beginFrame and endFrame. While set, every write made through
     * transaction goes here.
     */
    private SurfaceControl.Transaction frameTransaction;

    final Class<?> task;
    final Class<?> wc;
    final Class<?> activity;
    final Class<?> tda;
    final Class<?> dc;
    final Method systemReady;
    final Method prepare;
    final Method changed;
    final Method freeform;
    final Method lookup;
    final Method focused;
    final Method finishLayers;
    final Method requestTransition;
    final int invisibleFlag;
    final int noAnimationFlag;
    private Method playingTransition;
    private Field surfaceFreezer;
    private Method freezerLeash;
    final Method recentVisible;
    final Method systemBars;
    FrameworkAccess(ClassLoader cl) throws Exception {
        task = Class.forName("com.android.server.wm.Task", false, cl);
        wc = Class.forName("com.android.server.wm.WindowContainer", false, cl);
        activity = Class.forName("com.android.server.wm.ActivityRecord", false, cl);
        tda = Class.forName("com.android.server.wm.TaskDisplayArea", false, cl);
        dc = Class.forName("com.android.server.wm.DisplayContent", false, cl);
        final Class<?> ws = Class.forName("com.android.server.wm.WindowManagerService", false, cl);
        final Class<?> root = Class.forName("com.android.server.wm.RootWindowContainer", false, cl);
        systemReady = method(ws, "systemReady");
        prepare = method(task, "prepareSurfaces");
        changed = method(task, "onConfigurationChanged", Configuration.class);
        freeform = method(task, "computeFreeformBounds", Rect.class, Configuration.class);
        lookup = method(root, "anyTaskForId", int.class, int.class);
        focused = method(root, "getTopDisplayFocusedLeafTask");
        // These four are called only for their effects, so a version where any of them returns a
        // value counts as missing and stops construction here.
        for (Method m : new Method[]{systemReady, prepare, changed, freeform}) if (m.getReturnType() != void.class) throw new NoSuchMethodException(m.toString());
        method(task, "setWindowingMode", int.class);
        method(task, "setBounds", Rect.class);
        method(task, "setAlwaysOnTop", boolean.class);
        method(task, "isRootTask");
        method(task, "isLeafTask");
        method(task, "supportsFreeformInDisplayArea", tda);
        method(tda, "isValidWindowingMode", int.class, activity, task);
        method(ws, "requestTraversal");
        method(wc, "getRelativePosition", Point.class);
        method(wc, "assignChildLayers", SurfaceControl.Transaction.class);
        method(task, "topRunningActivity");
        method(activity, "getRequestedOrientation");
        field(activity, "packageName");
        method(root, "getDefaultDisplay");
        method(task, "getRootActivity");
        method(activity, "attachedToProcess");
        method(activity, "isRelaunching");
        method(activity, "getState");
        method(activity, "relaunchActivityLocked", boolean.class, int.class);
        for (String n : new String[]{"intent", "finishing", "resultTo", "results", "newIntents", "launchedFromUid", "launchedFromPackage"}) field(activity, n);
        method(dc, "getImeWindow");
        field(dc, "mCurrentFocus");
        method(wc, "forAllActivities", Consumer.class);
        method(activity, "getUid");
        method(wc, "getPendingTransaction");
        method(wc, "getBounds");
        method(wc, "getRelativeDisplayRotation");
        method(field(wc, "mTransitionController").getType(), "setNoAnimation", wc);
        method(wc, "isAttached");
        method(wc, "getDisplayContent");
        method(dc, "getStableRect", Rect.class);
        method(field(wc, "mTransitionController").getType(), "setNoAnimation", wc);
        // The insets classes are reached through return types, so no class name is needed for
        // them.
        Method raw = method(method(dc, "getInsetsStateController").getReturnType(), "getRawInsetsState");
        method(raw.getReturnType(), "calculateInsets", Rect.class, Rect.class, int.class, boolean.class);
        field(dc, "mDisplayId");
        method(wc, "forAllTasks", Consumer.class);
        method(task, "moveToFront", String.class);
        method(task, "moveTaskToBack", task);
        final Class<?> transition = Class.forName("com.android.server.wm.Transition", false, cl);
        finishLayers = method(transition, "assignLayersForFinishTransaction", wc, SurfaceControl.Transaction.class);
        // This is invoked with no receiver, so it must be static as well as void; anything else is
        // rejected as missing.
        if (!Modifier.isStatic(finishLayers.getModifiers()) || finishLayers.getReturnType() != void.class) throw new NoSuchMethodException(finishLayers.toString());
        method(transition, "collect", wc);
        method(transition, "setNoAnimation", wc);
        method(transition, "addFlag", int.class);
        field(transition, "mType");
        method(transition, "getFlags");
        requestTransition = method(field(wc, "mTransitionController").getType(), "requestStartTransition", transition, task,
                Class.forName("android.window.RemoteTransition", false, cl), List.class);
        // The invisible transition flag must be a non-zero bit.
        final Field marker = field(WindowManager.class, "TRANSIT_FLAG_INVISIBLE");
        invisibleFlag = marker.getInt(null);
        if (invisibleFlag == 0) throw new IllegalStateException("invalid native no-animation flag");
        method(task, "moveTaskToBackInner", task, transition);
        method(task, "updateSurfaceSize", SurfaceControl.Transaction.class);
        method(task, "isVisibleRequested");
        method(ActivityOptions.class, "setLaunchTaskId", int.class);
        method(field(ws, "mTaskSnapshotController").getType(), "recordSnapshot", task);
        method(task, "setFocusable", boolean.class);
        method(task, "isFocusable");
        method(activity, "moveFocusableActivityToTop", String.class);
        method(dc, "setFocusedApp", activity);
        method(ws, "updateFocusedWindowLocked", int.class, boolean.class);
        Class<?> taskFragment = Class.forName("com.android.server.wm.TaskFragment", false, cl);
        method(taskFragment, "canBeResumed", activity);
        method(taskFragment, "getVisibility", activity);
        method(taskFragment, "shouldSleepOrShutDownActivities");
        method(taskFragment, "getTask");
        Class<?> info = Class.forName("android.window.TransitionInfo", false, cl);
        // The flag must be exactly bit 18 (1 << 18 = 262144); any other value stops construction
        // rather than letting a different bit be set.
        noAnimationFlag = field(info, "FLAG_NO_ANIMATION").getInt(null);
        if (noAnimationFlag != 1 << 18) throw new IllegalStateException("unexpected no-animation flag");
        method(transition, "onTransactionReady", int.class, SurfaceControl.Transaction.class);
        method(transition, "buildFinishTransaction", SurfaceControl.Transaction.class, info, Array.newInstance(dc, 0).getClass());
        for (String n : new String[]{"mTargets", "mChanges", "mStartTransaction"}) field(transition, n);
        method(wc, "isDescendantOf", wc);
        method(info, "getChanges");
        Class<?> change = Class.forName("android.window.TransitionInfo$Change", false, cl);
        method(change, "getLeash");
        method(change, "getFlags");
        method(change, "setFlags", int.class);
        field(Class.forName("com.android.server.wm.Transition$ChangeInfo", false, cl), "mContainer");
        method(SurfaceControl.Transaction.class, "addTransactionCommittedListener", Executor.class, SurfaceControl.TransactionCommittedListener.class);
        method(task, "setForceTranslucent", boolean.class);
        method(task, "isForceTranslucent");
        method(task, "isForceOpaque");
        method(ActivityOptions.class, "setAvoidMoveToFront");
        method(root, "resumeFocusedTasksTopActivities");
        method(root, "ensureActivitiesVisible");
        field(task, "mLastSurfaceSize");
        field(task, "mLastTimeMoved");
        for (String n : new String[]{"getBaseIntent", "getParent", "getDisplayArea", "getActivityType", "getWindowingMode",
                "getConfiguration", "getRequestedOverrideConfiguration", "getBounds", "isAlwaysOnTop", "isOverrideBoundsAllowed",
                "isOverrideWindowingModeAllowed"}) method(task, n);
        method(task, "onRequestedOverrideConfigurationChanged", Configuration.class);
        Class<?> sizePolicy = method(field(activity, "mAppCompatController").getType(), "getSizeCompatModePolicy").getReturnType();
        method(sizePolicy, "getAppCompatDisplayInsets");
        method(sizePolicy, "clearSizeCompatMode");
        field(method(sizePolicy, "getAppCompatDisplayInsets").getReturnType(), "mIsFloating");
        Class<?> windowConfiguration = Class.forName("android.app.WindowConfiguration", false, cl);
        method(windowConfiguration, "setAlwaysOnTop", int.class);
        method(windowConfiguration, "getWindowingMode");
        method(windowConfiguration, "getBounds");
        field(windowConfiguration, "mAlwaysOnTop");
        field(Configuration.class, "windowConfiguration");
        method(SurfaceControl.Transaction.class, "setScale", SurfaceControl.class, float.class, float.class);
        method(SurfaceControl.Transaction.class, "setPosition", SurfaceControl.class, float.class, float.class);
        method(SurfaceControl.Transaction.class, "setWindowCrop", SurfaceControl.class, int.class, int.class);
        method(SurfaceControl.Transaction.class, "setCornerRadius", SurfaceControl.class, float.class);
        method(SurfaceControl.Transaction.class, "setCrop", SurfaceControl.class, Rect.class);
        for (String n : new String[]{"mContext", "mRoot", "mGlobalLock", "mAtmService"}) field(ws, n);
        for (String n : new String[]{"mTaskId", "mUserId", "realActivity"}) field(task, n);
        for (String n : new String[]{"mSurfaceControl", "mSurfaceAnimator", "mTransitionController"}) field(wc, n);
        method(field(wc, "mSurfaceAnimator").getType(), "hasLeash");
        method(field(wc, "mTransitionController").getType(), "inTransition", wc);
        // The playing-transition check is optional; when it is absent this stays null and
        // presentationLeashed falls back to animating.
        try {
            playingTransition = method(field(wc, "mTransitionController").getType(), "inPlayingTransition", wc);
        } catch (ReflectiveOperationException ignored) {}
        // The freezer field and its leash check are kept or dropped together, so both are either
        // set or null.
        try {
            surfaceFreezer = field(wc, "mSurfaceFreezer");
            freezerLeash = method(surfaceFreezer.getType(), "hasLeash");
        } catch (ReflectiveOperationException ignored) {
            surfaceFreezer = null;
            freezerLeash = null;
        }
        // This runs only after every lookup above has succeeded.
        TaskDecoration.preflight(this);
        Class<?> recentTasks = Class.forName("com.android.server.wm.RecentTasks", false, cl);
        recentVisible = method(recentTasks, "isVisibleRecentTask", task);
        Class<?> windowState = Class.forName("com.android.server.wm.WindowState", false, cl);
        Class<?> insetsPolicy = Class.forName("com.android.server.wm.InsetsPolicy", false, cl);
        systemBars = method(insetsPolicy, "updateSystemBars", windowState, int.class, int.class, boolean.class);
        field(insetsPolicy, "mDisplayContent");
        method(windowState, "getTask");
        method(dc, "getDisplayPolicy");
        method(windowState, "getFrame");
        method(field(windowState, "mLastReportedConfiguration").getType(), "getMergedConfiguration");
        Class<?> displayPolicy = Class.forName("com.android.server.wm.DisplayPolicy", false, cl);
        field(displayPolicy, "mTopFullscreenOpaqueWindowState");
        Class<?> atm = field(ws, "mAtmService").getType();
        method(field(atm, "mTaskChangeNotificationController").getType(), "notifyTaskStackChanged");
        method(atm, "deferWindowLayout");
        method(atm, "continueWindowLayout");
        field(atm, "mSupportsMultiWindow");
        field(atm, "mSupportsFreeformWindowManagement");
    }

    /**
     * Looks up a declared method of any visibility, walking up the superclass chain because
     * getDeclaredMethod sees only one class's own members. The most derived declaration wins, and
     * interfaces are not searched. The key includes the parameter types, so overloads are cached
     * separately; no arguments give "[]". Both caches are plain maps, which is why lookups are
     * synchronized.
     */
    synchronized Method method(Class<?> type, String name, Class<?>... args) throws Exception {
        final String key = type.getName() + '#' + name + Arrays.toString(args);
        Method method = methods.get(key);
        if (method != null) return method;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                method = c.getDeclaredMethod(name, args);
                method.setAccessible(true);
                methods.put(key, method);
                return method;
            } catch (NoSuchMethodException ignored) {}
        }
        throw new NoSuchMethodException(key);
    }

    /**
     * Same walk and caching as method, keyed by class and name only.
     */
    synchronized Field field(Class<?> type, String name) throws Exception {
        final String key = type.getName() + '#' + name;
        Field cached = fields.get(key);
        if (cached != null) return cached;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                cached = c.getDeclaredField(name);
                cached.setAccessible(true);
                fields.put(key, cached);
                return cached;
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(key);
    }

    /**
     * Resolution uses the runtime class of the target, so a subclass gets its own cache entry. A
     * null target throws NullPointerException.
     */
    Object field(Object target, String name) throws Exception { return field(target.getClass(), name).get(target); }

    Object call(Object target, String name) throws Exception { return method(target.getClass(), name).invoke(target); }

    Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = method(target.getClass(), name, types);
        return method.invoke(target, args);
    }

    /**
     * Unboxing throws if the call returns null.
     */
    boolean bool(Object target, String name) throws Exception { return (Boolean) call(target, name); }

    int integer(Object target, String name) throws Exception { return (Integer) call(target, name); }

    Configuration config(Object task, boolean requested) throws Exception {
        return (Configuration) call(task, requested ? "getRequestedOverrideConfiguration" : "getConfiguration");
    }

    Object windowConfig(Object task, boolean requested) throws Exception { return field(config(task, requested), "windowConfiguration"); }

    /**
     * Unlike presentation, this throws when the surface is missing or invalid instead of skipping
     * it. Scale is uniform on both axes.
     */
    void transform(Object window, float scale, float x, float y) throws Exception {
        final Object leash = field(window, "mSurfaceControl");
        if (!(leash instanceof SurfaceControl) || !((SurfaceControl) leash).isValid()) throw new IllegalStateException("surface unavailable");
        final Object transaction = transaction(window);
        call(transaction, "setScale", new Class<?>[]{SurfaceControl.class, float.class, float.class}, leash, scale, scale);
        call(transaction, "setPosition", new Class<?>[]{SurfaceControl.class, float.class, float.class}, leash, x, y);
    }

    boolean inFrame() {
        return frameTransaction != null;
    }

    /**
     * Frames cannot nest, and a second beginFrame before endFrame throws.
     */
    void beginFrame() {
        if (frameTransaction != null) throw new IllegalStateException("nested surface frame");
        if (renderTransaction == null) renderTransaction = new SurfaceControl.Transaction();
        frameTransaction = renderTransaction;
    }

    /**
     * Outside a frame, writes go to the window's own pending transaction.
     */
    Object transaction(Object window) throws Exception {
        if (frameTransaction != null) return frameTransaction;
        return call(window, "getPendingTransaction");
    }

    /**
     * The frame is cleared before applying, so it counts as ended even if apply throws. A failed
     * or discarded transaction is closed and dropped, and the next beginFrame creates a fresh one.
     * Without an open frame this does nothing.
     */
    void endFrame(boolean apply) {
        final SurfaceControl.Transaction transaction = frameTransaction;
        frameTransaction = null;
        if (transaction == null) return;
        if (apply) {
            try { transaction.apply(); } catch (RuntimeException error) { transaction.close(); renderTransaction = null; throw error; }
        } else {
            transaction.close();
            renderTransaction = null;
        }
    }

    /**
     * True if the surface animator holds a leash or the transition controller reports the window
     * in a transition.
     */
    boolean animating(Object window) throws Exception {
        return bool(field(window, "mSurfaceAnimator"), "hasLeash")
                || (Boolean) call(field(window, "mTransitionController"), "inTransition", new Class<?>[]{wc}, window);
    }

    /**
     * With preMoveAnimation set, ongoing animation is ignored and only the rotation is considered.
     */
    boolean entryBusy(Object window, boolean preMoveAnimation) throws Exception {
        return WindowPolicy.entryBusy(!preMoveAnimation && animating(window), integer(window, "getRelativeDisplayRotation"));
    }

    /**
     * Checks in order: the animator leash, then the freezer leash if present, then the playing
     * transition if present. When the playing-transition check is absent, animating is used
     * instead, which at this point reduces to the in-transition check because the animator has no
     * leash.
     */
    boolean presentationLeashed(Object window) throws Exception {
        if (!bool(field(window, "mSurfaceAnimator"), "hasLeash")) {
            if (surfaceFreezer != null && freezerLeash != null && (Boolean) freezerLeash.invoke(surfaceFreezer.get(window))) return true;
            return playingTransition != null
                    ? (Boolean) playingTransition.invoke(field(window, "mTransitionController"), window)
                    : animating(window);
        }
        return true;
    }

    /**
     * Writes to the given transaction directly, whether or not a frame is open. A missing or
     * invalid surface is skipped silently.
     */
    void presentation(Object window, SurfaceControl.Transaction transaction, Geometry.Placement placement, Rect bounds,
                      Rect crop, float radius, float alpha) throws Exception {
        final SurfaceControl leash = (SurfaceControl) field(window, "mSurfaceControl");
        if (leash == null || !leash.isValid()) return;
        call(transaction, "setScale", new Class<?>[]{SurfaceControl.class, float.class, float.class}, leash, placement.scale(), placement.scale());
        // The position is relative to the bounds origin, for example placement x 300 with
        // bounds.left 100 gives 200.
        call(transaction, "setPosition", new Class<?>[]{SurfaceControl.class, float.class, float.class}, leash,
                placement.x() - bounds.left, placement.y() - bounds.top);
        call(transaction, "setCrop", new Class<?>[]{SurfaceControl.class, Rect.class}, leash, crop);
        call(transaction, "setCornerRadius", new Class<?>[]{SurfaceControl.class, float.class}, leash, radius);
        transaction.setAlpha(leash, alpha);
    }

    void opacity(Object window, float alpha) throws Exception {
        call(transaction(window), "setAlpha", new Class<?>[]{SurfaceControl.class, float.class}, field(window, "mSurfaceControl"), alpha);
    }

    /**
     * Crops by size from the surface origin, while the other overload crops to a rectangle.
     */
    void style(Object window, int width, int height, float radius) throws Exception {
        final Object leash = field(window, "mSurfaceControl");
        final Object transaction = transaction(window);
        call(transaction, "setWindowCrop", new Class<?>[]{SurfaceControl.class, int.class, int.class}, leash, width, height);
        call(transaction, "setCornerRadius", new Class<?>[]{SurfaceControl.class, float.class}, leash, radius);
    }

    void style(Object window, Rect crop, float radius) throws Exception {
        final Object leash = field(window, "mSurfaceControl");
        final Object transaction = transaction(window);
        call(transaction, "setCrop", new Class<?>[]{SurfaceControl.class, Rect.class}, leash, crop);
        call(transaction, "setCornerRadius", new Class<?>[]{SurfaceControl.class, float.class}, leash, radius);
    }

    /**
     * Strips nested InvocationTargetException wrappers to reach the real cause. For example, a
     * wrapped IllegalStateException("surface unavailable") gives "IllegalStateException: surface
     * unavailable", and a null message gives the class name alone.
     */
    static String reason(Throwable error) {
        Throwable current = error;
        while (current instanceof InvocationTargetException && current.getCause() != null) current = current.getCause();
        final String message = current.getMessage();
        return current.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}
