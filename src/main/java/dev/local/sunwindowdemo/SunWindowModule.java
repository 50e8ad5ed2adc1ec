/*
 * Installs system-server hooks that feed window-manager, activity-lifecycle, power and
 * activity-start events into one shared WindowEngine. onModuleLoaded records whether the process
 * is the system server, and onSystemServerStarting then runs at most once. It resolves framework
 * members through FrameworkAccess and registers hooks of two kinds: some call the original and
 * then notify the engine, others ask the engine first and return a fixed result in place of the
 * original. Core hook handles go into one list, so a failure in any unguarded step unhooks every
 * handle collected so far. Optional features sit in their own try blocks, log an UNAVAILABLE note
 * and let installation continue. Progress and failures are reported through note.
 */
package dev.local.sunwindowdemo;

import android.app.ActivityOptions;
import android.app.BroadcastOptions;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceControl;

import dev.local.sunwindowdemo.features.motion.MotionAccess;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Two flags gate installation: hooks are registered only in the system server, and only on the
 * first system-server start callback.
 */
public final class SunWindowModule extends XposedModule {
    /**
     * Written once by onModuleLoaded and read by onSystemServerStarting; it stays false if the
     * load callback never ran, which disables all installation.
     */
    private boolean eligible;
    /**
     * Becomes true before any hook is installed, so a later start callback returns early even when
     * the first attempt failed partway.
     */
    private boolean attempted;

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        // The order matters: onSystemServerStarting relies on this value being set first.
        eligible = param.isSystemServer();
        note("MODULE_LOADED process=" + param.getProcessName() + " systemServer=" + eligible + " version=0.4.0-preview1");
    }

    /**
     * Hooks PowerManagerService.userActivityNoUpdateLocked as an observer. When the original
     * accepts a qualifying touch while power group 0 is policy-dimmed, it posts a delayed check to
     * the main thread that may broadcast to SystemUI. Every member is resolved and type-checked
     * before hooking, so any mismatch ends in the catch below as SUGGESTIONS_UNDIM_UNAVAILABLE.
     * This hook never enters the handle list, so the rollback in onSystemServerStarting does not
     * remove it.
     */
    private void installUndimSuggestion(ClassLoader classLoader) {
        try {
            // Passing false to forName loads the classes without running their static
            // initializers.
            Class<?> service = Class.forName("com.android.server.power.PowerManagerService", false, classLoader);
            Class<?> group = Class.forName("com.android.server.power.PowerGroup", false, classLoader);
            java.lang.reflect.Method userActivity = service.getDeclaredMethod("userActivityNoUpdateLocked",
                    group, long.class, int.class, int.class, int.class);
            java.lang.reflect.Method policyDim = group.getDeclaredMethod("isPolicyDimLocked");
            java.lang.reflect.Method groupId = group.getDeclaredMethod("getGroupId");
            java.lang.reflect.Method wakefulness = group.getDeclaredMethod("getWakefulnessLocked");
            java.lang.reflect.Field mContext = service.getDeclaredField("mContext");
            // Both constants are read reflectively at runtime, so a missing field throws here and
            // disables only this feature.
            int touchEvent = PowerManager.class.getDeclaredField("USER_ACTIVITY_EVENT_TOUCH").getInt(null);
            int noChangeLightsFlag = PowerManager.class.getDeclaredField("USER_ACTIVITY_FLAG_NO_CHANGE_LIGHTS").getInt(null);
            // getDeclaredMethod matches only the name and the parameter types, so return types and
            // the field type are compared by hand before anything is hooked.
            if (userActivity.getReturnType() != boolean.class || policyDim.getReturnType() != boolean.class
                    || groupId.getReturnType() != int.class || wakefulness.getReturnType() != int.class
                    || mContext.getType() != Context.class) {
                throw new NoSuchMethodException("undim signature");
            }
            userActivity.setAccessible(true);
            policyDim.setAccessible(true);
            groupId.setAccessible(true);
            wakefulness.setAccessible(true);
            mContext.setAccessible(true);
            // The broadcast work runs later on the main looper, outside the hooked call.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            hook(userActivity).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                // The candidate test runs before chain.proceed(), so it sees the group as the
                // event found it, not as the original call leaves it.
                boolean candidate = false;
                // This unboxing sits outside the try, so a non-Long argument propagates from the
                // hook instead of just clearing candidate.
                long eventTime = ((Long) chain.getArg(1)).longValue();
                try {
                    Object self = chain.getArg(0);
                    // All five tests must pass. The event type must equal the touch constant, and
                    // the flag bit must be absent: flags 0 AND the bit gives 0 and passes, while
                    // flags containing the bit give a nonzero result and fail. The group id must
                    // be 0, wakefulness must be 1, and the policy must be dimmed. Any reflective
                    // failure leaves candidate false.
                    candidate = ((Integer) chain.getArg(2)).intValue() == touchEvent
                            && (((Integer) chain.getArg(3)).intValue() & noChangeLightsFlag) == 0
                            && ((Integer) groupId.invoke(self)).intValue() == 0
                            && ((Integer) wakefulness.invoke(self)).intValue() == 1
                            && ((Boolean) policyDim.invoke(self)).booleanValue();
                } catch (Exception ignored) {}
                // The original runs exactly once, whatever the candidate result.
                Object result = chain.proceed();
                // A broadcast is considered only when the original reported true for a candidate
                // event.
                if (candidate && Boolean.TRUE.equals(result)) {
                    try {
                        // The context comes from the service instance (the this object), not from
                        // the PowerGroup in argument 0.
                        Context context = (Context) mContext.get(chain.getThisObject());
                        mainHandler.post(() -> {
                            try {
                                // Age is measured when the runnable executes, and only 0 to 1500
                                // ms inclusive qualifies. For example, an event at uptime 10_000
                                // handled at 10_900 gives age 900 and proceeds; handled at 11_600
                                // it gives 1_600 and is dropped. A negative age is dropped as
                                // well. The device must also be interactive and the keyguard
                                // unlocked.
                                long age = SystemClock.uptimeMillis() - eventTime;
                                if (age >= 0 && age <= 1_500
                                        && context.getSystemService(PowerManager.class).isInteractive()
                                        && !context.getSystemService(KeyguardManager.class).isKeyguardLocked()) {
                                    // The broadcast is limited to the SystemUI package and carries
                                    // the event time as the "time" extra. No receiver permission
                                    // is set, and share-identity options let the receiver see who
                                    // sent it.
                                    context.sendBroadcast(new Intent("dev.nativecomplements.module.SUGGESTION_AWAKE")
                                                    .setPackage("com.android.systemui")
                                                    .putExtra("time", eventTime),
                                            null,
                                            BroadcastOptions.makeBasic().setShareIdentityEnabled(true)
                                                    .toBundle());
                                }
                            } catch (RuntimeException ignored) {}
                        });
                    } catch (Exception ignored) {}
                }
                // The original result is returned unchanged; this hook only observes.
                return result;
            });
            // Logged only after the hook is registered.
            note("SUGGESTIONS_UNDIM_READY");
        } catch (Throwable throwable) {
            note("SUGGESTIONS_UNDIM_UNAVAILABLE " + throwable.getClass().getSimpleName());
        }
    }

    /**
     * Performs the whole installation. Unguarded failures roll back the main handle list; guarded
     * optional features only log.
     */
    @Override
    public void onSystemServerStarting(SystemServerStartingParam param) {
        note("SYSTEM_SERVER_START eligible=" + eligible + " attempted=" + attempted);
        // Returns early for any non-system-server process and for every repeated callback.
        if (!eligible || attempted) return;
        // Set before installing, so a failure below is never retried.
        attempted = true;
        // These two installers run before the handle list exists, so their hooks are outside the
        // rollback below.
        installUndimSuggestion(param.getClassLoader());
        MotionAccess.install(this, param.getClassLoader(), this::note);
        // Collects the handles of the core hooks, plus any that the helper installers add, for
        // rollback in the outer catch.
        List<HookHandle> handles = new ArrayList<>();
        try {
            // Members such as systemReady, prepare, task and activity are read from this object. A
            // failure here or in any unguarded lookup below reaches the outer catch and disables
            // everything in the list.
            FrameworkAccess access = new FrameworkAccess(param.getClassLoader());
            // A single engine instance receives every event below, so all of its state is shared
            // across these hooks.
            WindowEngine engine = new WindowEngine(access, this::note);
            WindowContinuation.install(this, access, engine, this::note);
            // The engine is attached only after the original systemReady has finished.
            handles.add(hook(access.systemReady).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object result = chain.proceed();
                note("WMS_READY_SEEN");
                engine.attach(chain.getThisObject());
                return result;
            }));
            // The engine is notified after the original has run, with the hooked instance.
            handles.add(hook(access.prepare).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object result = chain.proceed();
                engine.prepared(chain.getThisObject());
                return result;
            }));
            // The engine sees the configuration change only after the original has applied it.
            handles.add(hook(access.changed).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object result = chain.proceed();
                engine.configurationChanged(chain.getThisObject());
                return result;
            }));
            // For an object the engine owns, the engine fills the Rect argument and the original
            // is skipped by returning null. Any other object takes the normal path.
            handles.add(hook(access.freeform).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                if (engine.owns(chain.getThisObject())) {
                    engine.bounds(chain.getThisObject(), (Rect) chain.getArg(0));
                    return null;
                }
                return chain.proceed();
            }));
            // A recents entry the engine hides reports false without the original running.
            handles.add(hook(access.recentVisible).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                if (engine.hideRecent(chain.getArg(0))) return false;
                return chain.proceed();
            }));
            handles.add(hook(access.systemBars).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                // Argument 3 is consulted first, so the engine is asked only when it is true. In
                // that case the call proceeds with the same first three arguments and false in
                // place of argument 3, so (a, b, c, true) becomes (a, b, c, false).
                if ((Boolean) chain.getArg(3) && engine.preserveImmersive(chain.getThisObject(), chain.getArg(0))) {
                    return chain.proceed(new Object[]{chain.getArg(0), chain.getArg(1), chain.getArg(2), false});
                }
                return chain.proceed();
            }));
            // Task.moveTaskToBack reports true without running when the engine turns the back
            // action into a close.
            handles.add(hook(access.method(access.task, "moveTaskToBack", access.task))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                        if (engine.backToClose(chain.getThisObject())) return true;
                        return chain.proceed();
                    }));
            // This lookup is unguarded, so a missing WindowState class disables every hook in the
            // list.
            Class<?> windowState = Class.forName("com.android.server.wm.WindowState", false, param.getClassLoader());
            try {
                // finishDrawing is optional. Its return type must be boolean, and the engine
                // receives the int argument after the original has run.
                java.lang.reflect.Method finishDrawing = access.method(windowState, "finishDrawing",
                        SurfaceControl.Transaction.class, Integer.TYPE);
                if (finishDrawing.getReturnType() != Boolean.TYPE) {
                    throw new NoSuchMethodException("finishDrawing(Transaction,int)");
                }
                handles.add(hook(finishDrawing).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> {
                            Object result = chain.proceed();
                            engine.drawingFinished(chain.getThisObject(), ((Integer) chain.getArg(1)).intValue());
                            return result;
                        }));
                note("TASK_COVER_DRAW_HOOK_READY");
            } catch (Exception exception) {
                note("TASK_COVER_DRAW_HOOK_UNAVAILABLE " + FrameworkAccess.reason(exception));
            }
            // Unguarded: a missing canReceiveTouchInput aborts the whole install. Windows the
            // engine blocks refuse touch input.
            handles.add(hook(access.method(windowState, "canReceiveTouchInput"))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                        if (engine.blockContentTouch(chain.getThisObject())) return false;
                        return chain.proceed();
                    }));
            try {
                // The same blockContentTouch test is used for key input. This hook is already in
                // the list if the resume lookup below then fails.
                java.lang.reflect.Method canReceiveKeys = access.method(windowState, "canReceiveKeys", Boolean.TYPE);
                if (canReceiveKeys.getReturnType() != Boolean.TYPE) throw new NoSuchMethodException("canReceiveKeys(boolean)");
                handles.add(hook(canReceiveKeys).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> {
                            if (engine.blockContentTouch(chain.getThisObject())) return false;
                            return chain.proceed();
                        }));
                // resumeTopActivity is resolved and type-checked but not hooked. Passing the check
                // is what enables visibleResumeReady on the engine.
                Class<?> taskFragment = Class.forName("com.android.server.wm.TaskFragment", false,
                        param.getClassLoader());
                java.lang.reflect.Method resume = access.method(taskFragment, "resumeTopActivity",
                        access.activity, ActivityOptions.class, Boolean.TYPE);
                if (resume.getReturnType() != Boolean.TYPE) {
                    throw new NoSuchMethodException("resumeTopActivity(ActivityRecord,ActivityOptions,boolean)");
                }
                engine.visibleResumeReady();
                note("VISIBLE_MULTI_RESUME_READY nonfocusableMini=true");
            } catch (Exception exception) {
                note("VISIBLE_MULTI_RESUME_UNAVAILABLE " + FrameworkAccess.reason(exception));
            }
            try {
                Class<?> inputSink = Class.forName("com.android.server.wm.ActivityRecordInputSink", false,
                        param.getClassLoader());
                // After the original returns the input window handle wrapper, the owning activity
                // is read from the sink. When the engine blocks that activity,
                // setInputConfigMasked(8, 8) is called on the wrapper. The masked setter is looked
                // up on whatever type the wrapper method returns.
                java.lang.reflect.Field owner = access.field(inputSink, "mActivityRecord");
                java.lang.reflect.Method wrapper = access.method(inputSink, "getInputWindowHandleWrapper",
                        Boolean.TYPE);
                java.lang.reflect.Method maskFlags = access.method(wrapper.getReturnType(), "setInputConfigMasked",
                        Integer.TYPE, Integer.TYPE);
                handles.add(hook(wrapper).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> {
                            Object result = chain.proceed();
                            if (engine.blockContentTouch(owner.get(chain.getThisObject()))) {
                                maskFlags.invoke(result, 8, 8);
                            }
                            return result;
                        }));
                note("PARKED_INPUT_SINK_HOOK_READY");
            } catch (Exception exception) {
                note("PARKED_INPUT_SINK_HOOK_UNAVAILABLE " + FrameworkAccess.reason(exception));
            }
            // Windows whose task the engine owns may not affect system UI flags. The task is
            // fetched by a reflective getTask call.
            handles.add(hook(access.method(windowState, "canAffectSystemUiFlags"))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                        if (engine.owns(access.call(chain.getThisObject(), "getTask"))) return false;
                        return chain.proceed();
                    }));
            // Transition is resolved once, unguarded, and used by several hooks below and by the
            // handleStartResult signature.
            Class<?> transition = Class.forName("com.android.server.wm.Transition", false, param.getClassLoader());
            // TaskFragment is resolved again here because the earlier lookup only exists inside
            // its try block.
            Class<?> taskFragmentClass = Class.forName("com.android.server.wm.TaskFragment", false,
                    param.getClassLoader());
            // The original always runs first. The engine can only turn a false into true, and is
            // consulted only when the original returned false.
            handles.add(hook(access.method(taskFragmentClass, "canBeResumed", access.activity))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                        Object result = chain.proceed();
                        return Boolean.TRUE.equals(result)
                                || engine.keepVisibleResumed(chain.getThisObject(), chain.getArg(0));
                    }));
            // The mini-lifecycle hooks are kept apart so they can be removed together if
            // validation fails.
            List<HookHandle> miniHandles = new ArrayList<>();
            try {
                java.lang.reflect.Method shouldResume = access.method(access.activity, "shouldBeResumed",
                        access.activity);
                java.lang.reflect.Method shouldPause = access.method(access.activity, "shouldPauseActivity",
                        access.activity);
                java.lang.reflect.Method shouldMakeActive = access.method(access.activity, "shouldMakeActive",
                        access.activity);
                java.lang.reflect.Method compatResume = access.method(access.activity, "canResumeByCompat");
                // All four predicates must return boolean before any hook is placed.
                for (java.lang.reflect.Method predicate : new java.lang.reflect.Method[]{shouldResume,
                        shouldPause, shouldMakeActive, compatResume}) {
                    if (predicate.getReturnType() != Boolean.TYPE) {
                        throw new NoSuchMethodException("mini lifecycle boolean predicate");
                    }
                }
                // Resolve the TaskFragment accessor now so a missing one
                // rejects this feature before any hook is installed.
                access.method(access.activity, "getTaskFragment");
                // Acts as an OR: the original result wins when it is true, and otherwise the
                // engine decides whether to resume.
                miniHandles.add(hook(shouldResume).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> Boolean.TRUE.equals(chain.proceed())
                                || engine.shouldResumeMiniActivity(chain.getThisObject(), chain.getArg(0))));
                // Acts as an AND-NOT: pausing happens only when the original says so and the
                // engine does not retain the activity. An original true with retain true yields
                // false.
                miniHandles.add(hook(shouldPause).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> Boolean.TRUE.equals(chain.proceed())
                                && !engine.retainMiniActivity(chain.getThisObject(), chain.getArg(0))));
                // These three ActivityRecord methods are deoptimized rather than hooked, and each
                // result is logged. A failed lookup here still rolls back both predicate hooks.
                for (java.lang.reflect.Method method : new java.lang.reflect.Method[]{
                        access.method(access.activity, "makeActiveIfNeeded", access.activity),
                        access.method(access.activity, "shouldResumeActivity", access.activity),
                        access.method(access.activity, "relaunchActivityLocked",
                                Boolean.TYPE, Integer.TYPE)}) {
                    note("MINI_LIFECYCLE_DEOPT method=" + method.getName()
                            + " result=" + deoptimize(method));
                }
                // The predicate handles join the main list only after every step has passed, so
                // the outer rollback covers them from this point on.
                handles.addAll(miniHandles);
                note("MINI_LIFECYCLE_READY resumeAndPause=true taskFocus=false");
            } catch (Throwable miniLifecycleFailure) {
                // Catches Throwable so that any failure, including errors, unhooks both
                // predicates. Unhook failures are ignored.
                Throwable terminal = miniLifecycleFailure;
                // Do not leave a predicate hook installed after the
                // resume/pause policy fails validation.
                for (HookHandle handle : miniHandles) {
                    try {
                        handle.unhook();
                    } catch (Throwable ignored) {}
                }
                note("MINI_LIFECYCLE_UNAVAILABLE " + FrameworkAccess.reason(terminal));
            }
            // The engine is notified before the original transaction-ready handling runs.
            handles.add(hook(access.method(transition, "onTransactionReady", Integer.TYPE,
                    SurfaceControl.Transaction.class))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                        engine.transitionReady(chain.getThisObject());
                        return chain.proceed();
                    }));
            // The last parameter type is the array class of access.dc, obtained by creating an
            // empty array of it. After the original builds the finish transaction, the engine
            // receives the transition info and that transaction.
            handles.add(hook(access.method(transition, "buildFinishTransaction", SurfaceControl.Transaction.class,
                    Class.forName("android.window.TransitionInfo", false, param.getClassLoader()),
                    Array.newInstance(access.dc, 0).getClass()))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                        Object result = chain.proceed();
                        engine.transitionBuilt(chain.getThisObject(), chain.getArg(1),
                                (SurfaceControl.Transaction) chain.getArg(0));
                        return result;
                    }));
            // The engine brackets collect, being notified both before and after the same container
            // is collected.
            handles.add(hook(access.method(transition, "collect", access.wc))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                        engine.displayTransitionCollecting(chain.getThisObject(), chain.getArg(0));
                        Object result = chain.proceed();
                        engine.collected(chain.getThisObject(), chain.getArg(0));
                        return result;
                    }));
            // The engine is notified before and after the inner back move; before it, the engine
            // also receives the transition in argument 1.
            handles.add(hook(access.method(access.task, "moveTaskToBackInner", access.task,
                    transition))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                        engine.beforeBackInner(chain.getThisObject(), chain.getArg(1));
                        Object result = chain.proceed();
                        engine.afterBackInner(chain.getThisObject());
                        return result;
                    }));
            // The engine sees the first two arguments of each transition request before the
            // original handles it.
            handles.add(hook(access.requestTransition)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                        engine.requesting(chain.getArg(0), chain.getArg(1));
                        return chain.proceed();
                    }));
            // Optional: a missing BackAnimationAdapter only logs, and no other feature is
            // affected.
            try {
                Class<?> backAdapter = Class.forName("android.window.BackAnimationAdapter", false,
                        param.getClassLoader());
                handles.add(hook(access.method(backAdapter, "isAnimatable", Integer.TYPE))
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> {
                            // While the engine suppresses the linked back preview, the adapter
                            // reports itself as not animatable.
                            if (engine.suppressLinkedBackPreview()) return false;
                            return chain.proceed();
                        }));
            } catch (Exception exception) {
                note("LINKED_BACK_PREVIEW_HOOK_UNAVAILABLE " + FrameworkAccess.reason(exception));
            }
            // LinkedBack receives the shared list, so whatever it adds is rolled back with the
            // rest.
            LinkedBack.install(this, access, engine, handles, this::note);
            List<HookHandle> resizeHandles = new ArrayList<>();
            try {
                // Task.isResizeable(boolean) and ActivityRecord.isResizeable() must both resolve
                // and return boolean.
                java.lang.reflect.Method taskResizeable = access.method(access.task, "isResizeable",
                        Boolean.TYPE);
                java.lang.reflect.Method activityResizeable = access.method(access.activity, "isResizeable");
                if (taskResizeable.getReturnType() != Boolean.TYPE
                        || activityResizeable.getReturnType() != Boolean.TYPE) {
                    throw new NoSuchMethodException("scoped resize signatures");
                }
                resizeHandles.add(hook(taskResizeable)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                            // An engine-allowed task is forced resizeable; otherwise the original
                            // answer stands.
                            if (engine.allowResize(chain.getThisObject())) return true;
                            return chain.proceed();
                        }));
                resizeHandles.add(hook(activityResizeable)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                            // The activity form maps to its task through getTask, so both
                            // predicates make the same per-task decision.
                            if (engine.allowResize(access.call(chain.getThisObject(), "getTask"))) return true;
                            return chain.proceed();
                        }));
                // The pair joins the main list only when both hooks are installed, so the logged
                // count is 2 on success.
                handles.addAll(resizeHandles);
                note("SCOPED_RESIZE_HOOK_READY hooks=" + resizeHandles.size());
            } catch (Throwable resizeFailure) {
                Throwable terminal = resizeFailure;
                // Never leave only one predicate installed: task and
                // activity scope are installed together or not at all.
                for (HookHandle handle : resizeHandles) {
                    try {
                        handle.unhook();
                    } catch (Throwable ignored) {}
                }
                note("SCOPED_RESIZE_HOOK_UNAVAILABLE " + FrameworkAccess.reason(terminal));
            }
            try {
                handles.add(hook(access.method(access.dc, "onRequestedOverrideConfigurationChanged",
                        Configuration.class))
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                            // The engine sees the requested display configuration before the
                            // original applies it.
                            engine.displayConfigurationChanging(chain.getThisObject(),
                                    (Configuration) chain.getArg(0));
                            return chain.proceed();
                        }));
                note("ROTATION_VISIBILITY_HOOK_READY");
            } catch (Exception exception) {
                note("ROTATION_VISIBILITY_HOOK_UNAVAILABLE " + FrameworkAccess.reason(exception));
            }
            // ServerViewport registers into the shared list and receives no logger.
            ServerViewport.install(this, access, engine, handles);
            try {
                handles.add(hook(access.method(access.activity, "setRequestedOrientation",
                        Integer.TYPE))
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                            Object result = chain.proceed();
                            // An observer only: the engine is notified after the original has
                            // applied the requested orientation.
                            engine.orientationRequested(chain.getThisObject(), ((Integer) chain.getArg(0)));
                            return result;
                        }));
            } catch (Exception exception) {
                note("APP_ORIENTATION_OBSERVER_UNAVAILABLE " + FrameworkAccess.reason(exception));
            }
            try {
                handles.add(hook(access.method(access.activity, "finishRelaunching"))
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                            Object result = chain.proceed();
                            // Only a trace entry is recorded, and only after the relaunch
                            // finishes.
                            engine.trace.state("SERVER_FINISH_RELAUNCH", chain.getThisObject());
                            return result;
                        }));
            } catch (Exception exception) {
                note("ENTRY_LAYOUT_CALLBACK_UNAVAILABLE " + FrameworkAccess.reason(exception));
            }
            try {
                handles.add(hook(access.method(access.activity, "activityResumedLocked",
                        IBinder.class, Boolean.TYPE))
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                            Object result = chain.proceed();
                            // Argument 0 is the token of the resumed activity; after the original
                            // runs, it goes to both the trace and the icon handling.
                            IBinder token = (IBinder) chain.getArg(0);
                            engine.trace.resumed(token);
                            engine.iconAppResumed(token);
                            return result;
                        }));
            } catch (Exception exception) {
                note("ACTIVITY_RESUME_OBSERVER_UNAVAILABLE " + FrameworkAccess.reason(exception));
            }
            ShareWindow.install(this, access, engine, this::note);
            // The ActivityStarter fields below are resolved unguarded, so a missing one disables
            // the whole install.
            Class<?> starter = Class.forName("com.android.server.wm.ActivityStarter", false, param.getClassLoader());
            java.lang.reflect.Field source = access.field(starter, "mSourceRecord");
            java.lang.reflect.Field lastStart = access.field(starter, "mLastStartActivityRecord");
            java.lang.reflect.Field realCallingUid = access.field(starter, "mRealCallingUid");
            java.lang.reflect.Field intent = access.field(access.activity, "intent");
            // These stay null unless their lookups succeed. launchRoutingReady runs only when both
            // fields resolve and PendingIntent.getTarget exists.
            java.lang.reflect.Field startRequest = null;
            java.lang.reflect.Field originatingPendingIntent = null;
            try {
                Class<?> request = Class.forName("com.android.server.wm.ActivityStarter$Request",
                        false, param.getClassLoader());
                startRequest = access.field(starter, "mRequest");
                originatingPendingIntent = access.field(request, "originatingPendingIntent");
                PendingIntent.class.getDeclaredMethod("getTarget");
                engine.launchRoutingReady();
                note("WINDOW_LAUNCH_IDENTITY_READY");
            } catch (Exception exception) {
                note("WINDOW_LAUNCH_IDENTITY_UNAVAILABLE " + FrameworkAccess.reason(exception));
            }
            // Copied into final locals so the lambda can capture them. The shortcut path needs
            // both to be non-null.
            final java.lang.reflect.Field shortcutStartRequest = startRequest;
            final java.lang.reflect.Field shortcutPendingIntent = originatingPendingIntent;
            // The single-argument Class.forName resolves RemoteTransition through this class's own
            // loader, not the system-server loader.
            handles.add(hook(access.method(starter, "handleStartResult", access.activity, ActivityOptions.class,
                    Integer.TYPE, Boolean.TYPE, Class.forName("android.window.RemoteTransition"), transition, Integer.TYPE))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                        Object launchTicket = null;
                        // Only result codes 0 through 3 inclusive are examined; any other code
                        // skips both engine queries.
                        int code = (Integer) chain.getArg(2);
                        if (code >= 0
                                && code <= 3
                                && shortcutStartRequest != null
                                && shortcutPendingIntent != null) {
                            try {
                                // A null request gives a null pending-intent owner. The engine
                                // gets that owner and the source record, and a non-null ticket
                                // marks the start as a tracked shortcut launch.
                                Object request = shortcutStartRequest.get(chain.getThisObject());
                                Object owner = request == null ? null :
                                        shortcutPendingIntent.get(request);
                                launchTicket = engine.shortcutLaunchTicket(owner,
                                        source.get(chain.getThisObject()));
                            } catch (Exception exception) {
                                note("WINDOW_LAUNCH_OBSERVE_FAILED "
                                        + FrameworkAccess.reason(exception));
                            }
                        }
                        Object startIntent = null;
                        // When no ticket was produced, activityStarting receives the source, the
                        // starting record, the last started record, the intent flags (0 when the
                        // intent is null) and the real calling uid. For example, code 2 with a
                        // ticket skips this call and startIntent stays null.
                        if (code >= 0
                                && code <= 3) {
                            try {
                                Intent launchIntent = (Intent) intent.get(chain.getArg(0));
                                if (launchTicket == null) {
                                    startIntent = engine.activityStarting(source.get(chain.getThisObject()),
                                            chain.getArg(0), lastStart.get(chain.getThisObject()),
                                            launchIntent == null ? 0 : launchIntent.getFlags(),
                                            realCallingUid.getInt(chain.getThisObject()));
                                }
                            } catch (Exception exception) {
                                note("HANDOFF_OBSERVE_FAILED " + FrameworkAccess.reason(exception));
                            }
                        }
                        // Stays false if proceed throws or returns null, so the finally block
                        // reports a failed start.
                        boolean started = false;
                        try {
                            Object result = chain.proceed();
                            started = result != null;
                            if (started && launchTicket != null) {
                                try {
                                    // Fall back to the top running activity of the
                                    // resulting task when the last started record
                                    // is missing or has no task.
                                    Object targetRecord = lastStart.get(chain.getThisObject());
                                    // The fallback applies only when the result really is a Task
                                    // instance.
                                    if (targetRecord == null
                                            || access.call(targetRecord, "getTask") == null) {
                                        if (access.task.isInstance(result)) {
                                            targetRecord = access.call(result, "topRunningActivity");
                                        }
                                    }
                                    // The shortcut start is reported only for a non-null result
                                    // with a ticket; targetRecord may still be null here.
                                    engine.shortcutActivityStarted(launchTicket, targetRecord);
                                } catch (Exception exception) {
                                    note("SHORTCUT_OBSERVE_FAILED "
                                            + FrameworkAccess.reason(exception));
                                }
                            }
                            return result;
                        } finally {
                            // Runs after every proceed, even one that throws, so the engine always
                            // sees a start outcome for the intent it returned, which may be null.
                            engine.activityStartResult(startIntent, started);
                        }
                    }));
            // The count includes the handles added by the helper installers that share this list.
            note("HOOKS_READY count=" + handles.size() + " nativecomplements-0.3.0-preview6; system scopes only");
        } catch (Throwable throwable) {
            // Rolls back only the handles in this list; hooks registered outside it, such as the
            // undim hook, stay in place.
            for (HookHandle handle : handles) {
                try {
                    handle.unhook();
                } catch (Throwable ignored) {}
            }
            note("DISABLED signature-preflight " + FrameworkAccess.reason(throwable));
        }
    }

    /**
     * Writes each message to both logcat and the Xposed log under one tag. Each sink has its own
     * try, so a failure in one neither skips the other nor throws into a hook.
     */
    private void note(String message) {
        try {
            Log.i("SunWindowDemo5", message);
        } catch (Throwable ignored) {}
        try {
            log(Log.INFO, "SunWindowDemo5", message);
        } catch (Throwable ignored) {}
    }
}
