/*
 * Passes the launcher's back-gesture pose (task, bounds, corner radius) to SystemUI across
 * processes. In the launcher process, install hooks applyTransform to record each step in current
 * and hooks onCancelFinished to undo a claim; publish hands the endpoint binder to SystemUI by
 * broadcast. In SystemUI, receive stores that binder in remote, then pose queries it with code 1
 * and claim asks it with code 2 to hide the task's leash. publish must run first, because the
 * endpoint rejects every caller while systemUiUid is -1. The static fields are written by hook
 * callbacks and read on binder threads, hence volatile.
 */
package dev.local.sunwindowdemo;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceControl;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

final class BackVisual {
    static final String STATE = "dev.nativecomplements.module.BACK_VISUAL";
    static final String CHANNEL = STATE + ".v1";
    /**
     * Times in milliseconds: a query answers only for a pose younger than ACTIVE, and a claim
     * stays in force for CLAIM.
     */
    private static final long ACTIVE = 600, CLAIM = 2500;

    /**
     * On the SystemUI side leash is null and time is the moment the reply was read.
     */
    record Pose(int task, RectF bounds, float radius, long time, SurfaceControl leash) {}

    private static volatile Pose current;
    /**
     * -1 in claimed means no claim; -1 in systemUiUid means publish has not run.
     */
    private static volatile int claimed = -1, systemUiUid = -1;
    private static volatile long claimedAt;
    private static volatile IBinder remote;

    private static final Binder endpoint = new Binder() {
        @Override protected boolean onTransact(int code, Parcel in, Parcel out, int flags) throws RemoteException {
            // Other codes fall through to Binder's default handling.
            if (code != 1 && code != 2) return super.onTransact(code, in, out, flags);
            // Only SystemUI may query or claim a task visual.
            if (systemUiUid < 0 || getCallingUid() != systemUiUid || out == null) return false;
            // The token must match what pose and claim write with writeInterfaceToken, and no
            // extra data may follow the task id.
            in.enforceInterface(CHANNEL);
            int task = in.readInt();
            in.enforceNoDataAvail();
            Pose pose = current;
            // A query needs a pose under ACTIVE ms old; a claim skips the age check. Pose at
            // t=1000 and call at 1700: a query gets false, a claim can still succeed.
            boolean live = pose != null && pose.task() == task && (code == 2 || SystemClock.elapsedRealtime() - pose.time() < ACTIVE)
                    && pose.leash().isValid();
            // A claim records the task and time and hides the leash at once; if the transaction
            // throws, the claim is dropped and false is returned.
            if (live && code == 2) {
                claimed = task;
                claimedAt = SystemClock.elapsedRealtime();
                try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
                    transaction.setAlpha(pose.leash(), 0f).apply();
                } catch (RuntimeException e) {
                    claimed = -1;
                    live = false;
                }
            }
            // Reply layout is the no-exception header, the live flag, then for a live query the
            // bounds and radius, in the order pose reads them.
            out.writeNoException();
            out.writeBoolean(live);
            if (live && code == 1) {
                out.writeTypedObject(pose.bounds(), 0);
                out.writeFloat(pose.radius());
            }
            return true;
        }
    };

    static void install(XposedModule module, ClassLoader loader) {
        List<XposedInterface.HookHandle> handles = new ArrayList<>();
        try {
            // Classes are loaded without initialization; a missing class, field or method throws
            // into the outer catch, which removes any hooks already added.
            Class<?> controller = Class.forName("com.android.quickstep.LauncherBackAnimationController", false, loader);
            Field targetField = field(controller, "mBackTarget");
            Field launcherField = field(controller, "mLauncher");
            Field insetsField = field(controller, "mStartRect");
            Class<?> targetType = targetField.getType();
            Field taskField = field(targetType, "taskId");
            Field leashField = field(targetType, "leash");
            Method progress = controller.getDeclaredMethod("applyTransform", RectF.class, float.class);
            Method cancel = controller.getDeclaredMethod("onCancelFinished");
            handles.add(module.hook(progress).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                // The original runs first so the recorded pose matches the transform just applied.
                Object outcome = chain.proceed();
                try {
                    Object target = targetField.get(chain.getThisObject());
                    if (target == null) return outcome;
                    int task = taskField.getInt(target);
                    SurfaceControl leash = (SurfaceControl) leashField.get(target);
                    RectF bounds = new RectF((RectF) chain.getArg(0));
                    if (leash == null || !leash.isValid() || bounds.isEmpty()) return outcome;
                    Rect inset = (Rect) insetsField.get(chain.getThisObject());
                    // The radius is scaled by bounds width over start-rect width: radius 40, width
                    // 540, start width 1080 gives 20.
                    float radius = ((Float) chain.getArg(1)) * bounds.width() / Math.max(1, inset.width());
                    current = new Pose(task, bounds, radius, SystemClock.elapsedRealtime(), leash);
                    // While the claim is fresh, each transform step sets the leash alpha to 0
                    // again, so it stays hidden for the rest of the gesture.
                    if (claimed == task && SystemClock.elapsedRealtime() - claimedAt < CLAIM)
                        try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
                            transaction.setAlpha(leash, 0f).apply();
                        }
                } catch (Throwable ignored) {
                }
                return outcome;
            }));
            handles.add(module.hook(cancel).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object target = targetField.get(chain.getThisObject());
                // Ownership is read from the back target as it is when the hook is entered, before
                // the original method runs.
                boolean owned = target != null && claimed == taskField.getInt(target)
                        && SystemClock.elapsedRealtime() - claimedAt < CLAIM;
                Object outcome = chain.proceed();
                if (owned) {
                    // Clearing the claim and pose means later queries and claims for this task get
                    // false.
                    claimed = -1;
                    current = null;
                    try {
                        Object launcher = launcherField.get(chain.getThisObject());
                        Class<?> launcherState = Class.forName("com.android.launcher3.LauncherState", false, loader);
                        Object normalState = launcherState.getField("NORMAL").get(null);
                        boolean normal = false;
                        // isInState is found by name and parameter type; the first matching
                        // overload is used.
                        for (Method candidate : launcher.getClass().getMethods())
                            if (candidate.getName().equals("isInState") && candidate.getParameterCount() == 1
                                    && candidate.getParameterTypes()[0].isInstance(normalState)) {
                                normal = (Boolean) candidate.invoke(launcher, normalState);
                                break;
                            }
                        Object workspace = field(launcher.getClass(), "mWorkspace").get(launcher);
                        // Depth is reset only when the launcher is in NORMAL state and its overlay
                        // is not shown.
                        if (normal && !field(workspace.getClass(), "mOverlayShown").getBoolean(workspace)) {
                            // Restore the normal depth state after a claimed back was cancelled.
                            Object depthController = field(launcher.getClass(), "mDepthController").get(launcher);
                            Method setState = null;
                            // Any compatible setState is taken, but one whose parameter type is
                            // exactly LauncherState wins.
                            for (Method candidate : depthController.getClass().getMethods())
                                if (candidate.getName().equals("setState") && candidate.getParameterCount() == 1
                                        && candidate.getParameterTypes()[0].isInstance(normalState)
                                        && (setState == null || candidate.getParameterTypes()[0] == launcherState)) setState = candidate;
                            if (setState != null) setState.invoke(depthController, normalState);
                        }
                    } catch (Throwable error) {
                        Log.w("NativeComplements", "BACK_DEPTH_RESTORE_SKIPPED " + error.getClass().getSimpleName());
                    }
                }
                return outcome;
            }));
        } catch (Throwable ignored) {
            for (XposedInterface.HookHandle handle : handles)
                try { handle.unhook(); } catch (Throwable ignoredUnhook) {}
            Log.w("NativeComplements", "BACK_VISUAL_UNAVAILABLE");
        }
    }

    static void publish(Context module) {
        try {
            // The uid is stored before sending, so the endpoint can accept SystemUI's calls; the
            // broadcast shares the sender's identity so that receive can check it.
            systemUiUid = module.getPackageManager().getApplicationInfo("com.android.systemui", 0).uid;
            Bundle extras = new Bundle();
            extras.putBinder("channel", endpoint);
            module.sendBroadcast(new Intent(STATE).setPackage("com.android.systemui").putExtras(extras), null,
                    BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
        } catch (Exception ignored) {
        }
    }

    static void receive(Context systemUi, Intent intent, int sender) {
        try {
            // The binder is accepted only if the sender uid matches the uid of the launcher
            // package named here; missing extras clear remote.
            if (!STATE.equals(intent.getAction()) || sender != systemUi.getPackageManager()
                    .getApplicationInfo("com.google.android.apps.nexuslauncher", 0).uid) return;
            remote = intent.getExtras() == null ? null : intent.getExtras().getBinder("channel");
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when there is no binder, the call fails or is refused, the pose is not live, or
     * the bounds are missing.
     */
    static Pose pose(int task) {
        IBinder binder = remote;
        if (binder == null) return null;
        Pose pose = null;
        Parcel in = Parcel.obtain(), out = Parcel.obtain();
        try {
            in.writeInterfaceToken(CHANNEL);
            in.writeInt(task);
            // transact returns false when the endpoint refused the caller, and then nothing is
            // read.
            if (binder.transact(1, in, out, 0)) {
                out.readException();
                if (out.readBoolean()) {
                    RectF bounds = out.readTypedObject(RectF.CREATOR);
                    float radius = out.readFloat();
                    if (bounds != null) pose = new Pose(task, bounds, radius, SystemClock.elapsedRealtime(), null);
                }
            }
        } catch (Exception ignored) {
        } finally { in.recycle(); out.recycle(); }
        return pose;
    }

    /** Ask the launcher to hide the leash of the given task. */
    static void claim(int task) {
        IBinder binder = remote;
        if (binder == null) return;
        Parcel in = Parcel.obtain(), out = Parcel.obtain();
        try {
            in.writeInterfaceToken(CHANNEL);
            in.writeInt(task);
            if (binder.transact(2, in, out, 0)) {
                out.readException();
                // The result flag is read but ignored; the caller gets no answer.
                out.readBoolean();
            }
        } catch (Exception ignored) {
        } finally { in.recycle(); out.recycle(); }
    }

    /**
     * Walks up the superclasses, makes the first declared match accessible and returns it; throws
     * if none has the field.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            try { Field field = c.getDeclaredField(name); field.setAccessible(true); return field; }
            catch (NoSuchFieldException ignored) { }
        throw new NoSuchFieldException(name);
    }
}
