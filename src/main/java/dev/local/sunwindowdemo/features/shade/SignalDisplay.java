/*
 * Rewrites the bar level shown by SystemUI's mobile signal drawables while a subscription is
 * registered on terrestrial NR, computing it from the primary NR cell's SS-RSRP. Hooks on the
 * telephony repository callbacks store each subscription's latest SignalStrength, ServiceState and
 * NTN flag in RADIOS and post a redraw. The binder emit hook marks its thread with a Binding, so
 * the setLevel hook can recognise that icon's drawable, record its native state in PAINTS and swap
 * in the adjusted level. REDRAW later re-applies levels to every remembered drawable and bumps a
 * Compose state so the stacked icon re-renders. install must run before connect, which loads the
 * on/off setting; until then enabled is false.
 */
package dev.local.sunwindowdemo.features.shade;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthNr;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class SignalDisplay {
    /**
     * REDRAW is posted here, so repainting and the revision bump run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Latest telephony state per subscription ID, guarded by its own monitor; entries whose
     * repository object has been collected are pruned on each callback.
     */
    private static final Map<Integer, Radio> RADIOS = new HashMap<>();
    /**
     * Drawables whose level this code rewrote, with the unadjusted state each was given; guarded
     * by its own monitor and capped at 32 entries by remember.
     */
    private static final List<Paint> PAINTS = new ArrayList<>();
    /**
     * Set only while the binder emit hook runs the original emit, so the setLevel hook touches
     * only setLevel calls made inside that emit for that drawable.
     */
    private static final ThreadLocal<Binding> BINDING = new ThreadLocal<>();
    /**
     * Handles from every successful hook; a non-empty list is what lets connect proceed, and a
     * failed install unhooks and clears it.
     */
    private static final List<XposedInterface.HookHandle> HOOKS = new ArrayList<>();
    /**
     * No-op until install supplies the diagnostics sink.
     */
    private static Consumer<String> log = state -> {};
    /**
     * The thread's Binding is cleared while this runs, so its own setLevel calls are not taken as
     * binder calls; otherwise the adjusted value would be remembered as the native state and
     * adjusted again on the next pass.
     */
    private static final Runnable REDRAW = () -> {
        Binding previous = BINDING.get();
        BINDING.remove();
        try {
            // Null unless installStacked finished; incrementing the Compose state invalidates the
            // stacked renderer, which reads it on each render.
            Object revision = SignalDisplay.stackedRevision;
            if (revision != null) {
                try {
                    SignalDisplay.stackedRevisionWrite.invoke(revision,
                            (int) SignalDisplay.stackedRevisionRead.invoke(revision) + 1);
                } catch (Exception ignored) {
                    log.accept("SIGNAL_STACKED_REFRESH_FAILED " + ignored.getClass().getSimpleName());
                }
            }
            // Iterating a snapshot lets setLevel run outside the lock and lets forget remove
            // entries mid-loop.
            List<Paint> copy;
            synchronized (PAINTS) {
                PAINTS.removeIf(paint -> paint.drawable.get() == null);
                copy = new ArrayList<>(PAINTS);
            }
            for (Paint paint : copy) {
                Drawable drawable = paint.drawable.get();
                if (drawable == null) continue;
                try {
                    // Always computed from the stored native state, never the current level, so
                    // repeated redraws do not stack adjustments, and turning the feature off
                    // restores the native level.
                    drawable.setLevel(adjusted(paint.nativeState, paint.subId));
                } catch (RuntimeException ignored) {
                    try { drawable.setLevel(paint.nativeState); } catch (RuntimeException ignoredAgain) {}
                    forget(drawable);
                }
            }
        } finally {
            // Restores the caller's Binding in case REDRAW ran on a thread that had one.
            if (previous != null) BINDING.set(previous); else BINDING.remove();
        }
    };

    /**
     * Makes install one-shot, including after a failed attempt.
     */
    private static boolean installed;
    /**
     * Written by the settings executor thread and read from the main and callback threads, hence
     * volatile.
     */
    private static volatile boolean enabled;
    /**
     * Makes connect one-shot.
     */
    private static boolean connected;
    /**
     * Reflective handles to hidden SignalStrength and ServiceState methods, checked by return type
     * in install.
     */
    private static Method primary;
    private static Method emergencyOnly;
    private static Class<?> signalDrawable;
    private static Class<?> cellular;
    /**
     * Published together only after every stacked hook and deoptimization succeeded; REDRAW tests
     * the revision for null.
     */
    private static Object stackedRevision;
    private static Method stackedRevisionRead;
    private static Method stackedRevisionWrite;
    /**
     * Latches so each stacked-render log line is written once.
     */
    private static boolean stackedSeen;
    private static boolean stackedApplied;
    private static boolean stackedFailure;

    private SignalDisplay() {}

    /**
     * Resolves a declared, possibly private field and makes it readable.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Resolves every class, member and callback first, then installs the emit, setLevel and
     * callback hooks; any Throwable unhooks all of HOOKS and leaves the feature unavailable.
     */
    public static synchronized void install(
            XposedModule module,
            ClassLoader classLoader,
            Consumer<String> diagnostics
    ) {
        if (installed) return;
        installed = true;
        log = diagnostics;
        try {
            primary = SignalStrength.class.getDeclaredMethod("getPrimary");
            primary.setAccessible(true);
            // Return types are checked so a same-named member with another signature aborts the
            // install instead of failing at call time.
            if (primary.getReturnType() != CellSignalStrength.class) throw new NoSuchMethodException("primary");
            emergencyOnly = ServiceState.class.getDeclaredMethod("isEmergencyOnly");
            emergencyOnly.setAccessible(true);
            if (emergencyOnly.getReturnType() != boolean.class) throw new NoSuchMethodException("emergency state");

            signalDrawable = Class.forName(
                    "com.android.settingslib.graph.SignalDrawable",
                    false, classLoader);
            cellular = Class.forName(
                    "com.android.systemui.statusbar.pipeline.mobile.domain.model."
                            + "SignalIconModel$CellularTypeIconModel$Cellular",
                    false, classLoader);
            Class<?> binder = Class.forName(
                    "com.android.systemui.statusbar.pipeline.mobile.ui.binder."
                            + "MobileIconBinder$bind$1$2$1$2$2",
                    false, classLoader);
            Class<?> continuation = Class.forName(
                    "kotlin.coroutines.Continuation", false, classLoader);
            Method emit = binder.getDeclaredMethod("emit", Object.class, continuation);
            Field id = field(binder, "$r8$classId");
            Field drawableField = field(binder, "$mobileDrawable");
            Field viewModelField = field(binder, "$viewModel");
            Method subscriptionId = viewModelField.getType().getMethod("getSubscriptionId");
            Class<?> pair = Class.forName("kotlin.Pair", false, classLoader);
            Method second = pair.getMethod("component2");
            // Cellular icon models with this flag set are excluded from adjustment in the emit
            // hook.
            Field ntnModel = field(cellular, "carrierNetworkChange");

            List<Callback> callbacks = new ArrayList<>();
            // Both repository callback classes must resolve; if either is missing, Class.forName
            // throws and the whole install is abandoned.
            for (String[] spec : new String[][] {
                    {"MobileConnectionRepositoryImpl$callbackEvents$1$1$callback$1", "$this_run"},
                    {"MobileConnectionRepositoryKairosImpl$callbackEvents$1$2$callback$1", "this$0"}
            }) {
                Class<?> callback = Class.forName(
                        "com.android.systemui.statusbar.pipeline.mobile.data.repository.prod."
                                + spec[0], false, classLoader);
                Field repository = field(callback, spec[1]);
                Field subscription = field(repository.getType(), "subId");
                callbacks.add(new Callback(repository, subscription,
                        callback.getDeclaredMethod("onSignalStrengthsChanged", SignalStrength.class),
                        callback.getDeclaredMethod("onServiceStateChanged", ServiceState.class),
                        callback.getDeclaredMethod("onCarrierRoamingNtnModeChanged", boolean.class)));
            }

            // Acts only when the class ID is 0, the emitted value is a Pair and the drawable is a
            // SignalDrawable; for a non-excluded Cellular model with a valid subscription it binds
            // the drawable for the duration of the original emit, otherwise it stops tracking that
            // drawable.
            HOOKS.add(module.hook(emit)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // Kept so a nested emit on the same thread leaves the outer Binding intact
                        // when it returns.
                        Binding previous = BINDING.get();
                        try {
                            BINDING.remove();
                            try {
                                Object combine = chain.getArg(0);
                                Object mobileDrawable = drawableField.get(chain.getThisObject());
                                if (id.getInt(chain.getThisObject()) == 0
                                        && pair.isInstance(combine)
                                        && signalDrawable.isInstance(mobileDrawable)) {
                                    Object iconModel = second.invoke(combine);
                                    if (cellular.isInstance(iconModel)
                                            && !ntnModel.getBoolean(iconModel)) {
                                        Object viewModel = viewModelField.get(chain.getThisObject());
                                        int subId = (int) subscriptionId.invoke(viewModel);
                                        if (SubscriptionManager.isValidSubscriptionId(subId)) {
                                            BINDING.set(new Binding(
                                                    (Drawable) mobileDrawable, subId));
                                        } else {
                                            // Untracking means REDRAW no longer repaints this
                                            // drawable from state recorded for another model.
                                            forget((Drawable) mobileDrawable);
                                        }
                                    } else {
                                        forget((Drawable) mobileDrawable);
                                    }
                                }
                            } catch (Exception ignored) {
                                BINDING.remove();
                                try {
                                    Object mobileDrawable = drawableField.get(chain.getThisObject());
                                    if (mobileDrawable instanceof Drawable drawable) {
                                        forget(drawable);
                                    }
                                } catch (Exception ignoredAgain) {}
                            }
                            // The setLevel calls made by the original emit happen inside this
                            // call, while BINDING is set.
                            return chain.proceed();
                        } finally {
                            if (previous == null) BINDING.remove(); else BINDING.set(previous);
                        }
                    }));

            // Intercepts every Drawable.setLevel in the process but changes only the bound
            // drawable on the binding thread.
            HOOKS.add(module.hook(Drawable.class.getDeclaredMethod("setLevel", int.class))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Binding active = BINDING.get();
                        if (active == null || chain.getThisObject() != active.drawable) {
                            return chain.proceed();
                        }
                        int target = (int) chain.getArg(0);
                        // The raw requested state is recorded before adjusting; when the 32-entry
                        // cap refuses a new drawable, its level passes through untouched.
                        if (!remember(active, target)) return chain.proceed();
                        int adjusted = adjusted(target, active.subId);
                        // The original arguments are reused when nothing changes.
                        return adjusted == target
                                ? chain.proceed()
                                : chain.proceed(new Object[] {adjusted});
                    }));
            // If emit cannot be deoptimized, install aborts and every hook placed so far is
            // removed.
            if (!module.deoptimize(emit)) throw new IllegalStateException("signal binder deoptimize");

            for (Callback callback : callbacks) {
                Method[] targets = {callback.strength, callback.service, callback.ntn};
                for (int index = 0; index < 3; index++) {
                    // Copied into an effectively final local so each lambda captures its own
                    // index: 0 strength, 1 service, 2 NTN mode.
                    int callbackIndex = index;
                    HOOKS.add(module.hook(targets[index])
                            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                            .intercept(chain -> {
                                // The original callback runs first; recording afterwards can fail
                                // only into a log line, and its result is returned unchanged.
                                Object result = chain.proceed();
                                try {
                                    Object repository = callback.repo.get(chain.getThisObject());
                                    int subscription = callback.sub.getInt(repository);
                                    synchronized (RADIOS) {
                                        RADIOS.entrySet().removeIf(
                                                entry -> entry.getValue().owner.get() == null);
                                        Radio radio = RADIOS.get(subscription);
                                        // A new repository object for the same subscription gets a
                                        // fresh Radio, discarding state recorded from the old one.
                                        if (radio == null || radio.owner.get() != repository) {
                                            radio = new Radio(repository);
                                            RADIOS.put(subscription, radio);
                                        }
                                        if (callbackIndex == 0) {
                                            radio.strength = (SignalStrength) chain.getArg(0);
                                        } else if (callbackIndex == 1) {
                                            radio.service = (ServiceState) chain.getArg(0);
                                            // Leaving NR registration clears the strength, so no
                                            // stale reading is used until a new one arrives.
                                            if (!registeredNr(radio.service)) radio.strength = null;
                                        } else {
                                            radio.ntn = (boolean) chain.getArg(0);
                                            // An NTN mode of true clears the strength in the same
                                            // way.
                                            if (radio.ntn) radio.strength = null;
                                        }
                                    }
                                    // Posted outside the RADIOS lock; REDRAW takes that lock
                                    // itself through adjusted.
                                    requestRedraw();
                                } catch (Exception ignored) {
                                    log.accept("SIGNAL_CALLBACK_UNAVAILABLE "
                                            + ignored.getClass().getSimpleName());
                                }
                                return result;
                            }));
                }
            }
            // Failure here is logged separately and leaves the standard drawable hooks in place.
            installStacked(module, classLoader);
            log.accept("SIGNAL_DISPLAY_READY standard mobile drawable");
        } catch (Throwable ignored) {
            enabled = false;
            for (XposedInterface.HookHandle hook : HOOKS) {
                try { hook.unhook(); } catch (Throwable cleanup) {}
            }
            HOOKS.clear();
            log.accept("SIGNAL_DISPLAY_UNAVAILABLE " + ignored.getClass().getSimpleName());
        }
    }

    /**
     * Hooks the stacked dual-SIM Compose icon so its first argument goes through
     * StackedSignalDisplay with adjusted; hooks are collected locally and only moved into HOOKS
     * once everything succeeds.
     */
    private static void installStacked(
            XposedModule module,
            ClassLoader classLoader
    ) {
        List<XposedInterface.HookHandle> installedHooks = new ArrayList<>();
        try {
            Class<?> dualSim = Class.forName(
                    "com.android.systemui.statusbar.pipeline.mobile.ui.model.DualSim",
                    false, classLoader);
            Class<?> dualSimKt = Class.forName(
                    "com.android.systemui.statusbar.pipeline.mobile.ui.model.DualSimKt",
                    false, classLoader);
            Class<?> pair = Class.forName("kotlin.Pair", false, classLoader);
            Method tryParse = dualSimKt.getDeclaredMethod("tryParseDualSim", List.class);
            if (tryParse.getReturnType() != dualSim) throw new NoSuchMethodException("dual SIM parser");
            StackedSignalDisplay stacked = new StackedSignalDisplay(
                    dualSim, cellular, pair, tryParse);

            Class<?> revisionType = Class.forName(
                    "androidx.compose.runtime.ParcelableSnapshotMutableIntState",
                    false, classLoader);
            // A Compose int state owned here, starting at 0, that REDRAW increments to force
            // re-rendering.
            Object revision = revisionType.getDeclaredConstructor(int.class).newInstance(0);
            Method read = revisionType.getDeclaredMethod("getIntValue");
            Method write = revisionType.getDeclaredMethod("setIntValue", int.class);
            Class<?> composer = Class.forName(
                    "androidx.compose.runtime.Composer", false, classLoader);
            Class<?> modifier = Class.forName(
                    "androidx.compose.ui.Modifier", false, classLoader);
            Class<?> iconKt = Class.forName(
                    "com.android.systemui.statusbar.pipeline.shared.ui.composable.StackedMobileIconKt",
                    false, classLoader);
            Method renderer = iconKt.getDeclaredMethod(
                    "StackedMobileIcon-sW7UJKQ",
                    dualSim, long.class, String.class, modifier, composer, int.class);
            if (renderer.getReturnType() != void.class || read.getReturnType() != int.class) {
                throw new NoSuchMethodException("stacked render");
            }

            // On any failure display stays the original first argument, so rendering continues
            // with the unmodified value.
            installedHooks.add(module.hook(renderer)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object original = stacked.original(chain.getArg(0));
                        Object display = original;
                        try {
                            // Reading the revision state subscribes the composable to redraw requests.
                            read.invoke(revision);
                            display = stacked.adjust(original,
                                    SignalDisplay::adjusted);
                            if (!stackedSeen) {
                                stackedSeen = true;
                                log.accept("SIGNAL_STACKED_RENDER_SEEN");
                            }
                            if (display != original && !stackedApplied) {
                                stackedApplied = true;
                                log.accept("SIGNAL_STACKED_APPLIED");
                            }
                        } catch (Exception ignored) {
                            if (!stackedFailure) {
                                stackedFailure = true;
                                log.accept("SIGNAL_STACKED_RENDER_FAILED "
                                        + ignored.getClass().getSimpleName());
                            }
                        }
                        // Copies the arguments so only the first argument and the change flags
                        // differ from the original call.
                        Object[] arguments = chain.getArgs().toArray();
                        arguments[0] = display;
                        // Mark the first argument as changed in the Compose change flags.
                        arguments[5] = ((int) arguments[5] & ~0x0E) | 4;
                        return chain.proceed(arguments);
                    }));

            Method caller = iconKt.getDeclaredMethod(
                    "StackedMobileIcon",
                    Class.forName(
                            "com.android.systemui.statusbar.pipeline.mobile.ui.viewmodel."
                                    + "StackedMobileIconViewModel", false, classLoader),
                    modifier, composer, int.class);
            Class<?> callerLambda = Class.forName(
                    "com.android.systemui.statusbar.pipeline.shared.ui.composable."
                            + "StackedMobileIconKt$$ExternalSyntheticLambda6",
                    false, classLoader);
            // Failure to deoptimize the caller or its lambda throws, undoing only this part's
            // hooks.
            if (!module.deoptimize(caller)
                    || !module.deoptimize(callerLambda.getDeclaredMethod(
                    "invoke", Object.class, Object.class))) {
                throw new IllegalStateException("stacked caller deoptimize");
            }
            // Published last, so REDRAW bumps the revision only once the render hook is live.
            stackedRevision = revision;
            stackedRevisionRead = read;
            stackedRevisionWrite = write;
            HOOKS.addAll(installedHooks);
            log.accept("SIGNAL_STACKED_READY explicit subscription presentation copies");
        } catch (Throwable ignored) {
            for (XposedInterface.HookHandle hook : installedHooks) {
                try { hook.unhook(); } catch (Throwable cleanup) {}
            }
            log.accept("SIGNAL_STACKED_UNAVAILABLE " + ignored.getClass().getSimpleName());
        }
    }

    /**
     * Untracks the drawable and prunes collected entries in the same pass.
     */
    private static void forget(Drawable drawable) {
        synchronized (PAINTS) {
            PAINTS.removeIf(paint -> paint.drawable.get() == null
                    || paint.drawable.get() == drawable);
        }
    }

    /**
     * Updates the entry for an already tracked drawable, or adds one while fewer than 32 exist;
     * returns false only when a new drawable would exceed that cap.
     */
    private static boolean remember(Binding binding, int nativeState) {
        synchronized (PAINTS) {
            PAINTS.removeIf(paint -> paint.drawable.get() == null);
            for (Paint paint : PAINTS) {
                if (paint.drawable.get() == binding.drawable) {
                    paint.subId = binding.subId;
                    paint.nativeState = nativeState;
                    return true;
                }
            }
            if (PAINTS.size() >= 32) return false;
            PAINTS.add(new Paint(binding.drawable, binding.subId, nativeState));
            return true;
        }
    }

    /**
     * True only if the service is neither off nor emergency-only (by state or the hidden flag), is
     * terrestrial, and has a registered terrestrial WWAN entry in the PS domain on NR; a
     * reflection error counts as not registered.
     */
    private static boolean registeredNr(ServiceState service) {
        if (service == null
                || service.getState() == ServiceState.STATE_POWER_OFF
                || service.getState() == ServiceState.STATE_EMERGENCY_ONLY
                || service.isUsingNonTerrestrialNetwork()) {
            return false;
        }
        try {
            if ((boolean) emergencyOnly.invoke(service)) return false;
        } catch (Exception ignored) {
            return false;
        }
        for (NetworkRegistrationInfo info : service.getNetworkRegistrationInfoList()) {
            if (info.getTransportType() == AccessNetworkConstants.TRANSPORT_TYPE_WWAN
                    && (info.getDomain()
                    & NetworkRegistrationInfo.DOMAIN_PS) != 0
                    && info.isRegistered()
                    && !info.isNonTerrestrialNetwork()
                    && info.getAccessNetworkTechnology()
                    == TelephonyManager.NETWORK_TYPE_NR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: native state 0x000603 (strength byte 0, type 6, low byte 3) gives effective level
     * 2; if the radio reports level 2 on NR with RSRP -100, level() returns 3 and encode yields
     * 0x000604.
     */
    private static int adjusted(int nativeState, int subId) {
        // Type 6 levels are stored one higher than the displayed level.
        int effective = (nativeState & 0xff)
                - (((nativeState >>> 8) & 0xff) == 6 ? 1 : 0);
        // A disabled feature or an effective level of zero or less leaves the state unchanged.
        if (!enabled || effective <= 0) return nativeState;
        try {
            synchronized (RADIOS) {
                Radio radio = RADIOS.get(subId);
                if (radio == null || radio.owner.get() == null
                        || radio.strength == null || radio.service == null || radio.ntn) {
                    return nativeState;
                }
                // Adjusts only when the icon shows the same level as this subscription's current
                // SignalStrength, so an icon drawn from other data is not altered.
                if (effective != radio.strength.getLevel()
                        || !registeredNr(radio.service)) {
                    return nativeState;
                }
                Object attributes = primary.invoke(radio.strength);
                if (!(attributes instanceof CellSignalStrengthNr nr)) return nativeState;
                int rsrp = nr.getSsRsrp();
                // Readings outside -156..-31 are kept as native.
                if (rsrp < -156 || rsrp > -31) return nativeState;
                return SignalDisplayPolicy.encode(
                        nativeState, SignalDisplayPolicy.level(0, true, true, true, rsrp));
            }
        } catch (Exception ignored) {
            return nativeState;
        }
    }

    private static void requestRedraw() {
        // Removing the pending post first coalesces a burst of callbacks into one redraw.
        MAIN.removeCallbacks(REDRAW);
        MAIN.post(REDRAW);
    }

    /**
     * Runs once, only inside the SystemUI package and only after install placed hooks; it loads
     * the setting now and again on each change broadcast.
     */
    public static void connect(Application app) {
        if (connected || HOOKS.isEmpty()
                || !"com.android.systemui".equals(app.getPackageName())) {
            return;
        }
        connected = true;
        ExecutorService settingsExecutor = Executors.newSingleThreadExecutor();
        // Settings are read on a single background thread; a null result, a missing key or a
        // RuntimeException leaves the feature off, and every load ends with a redraw.
        Runnable loadSettings = () -> settingsExecutor.execute(() -> {
            boolean value = false;
            try {
                Bundle result = app.getContentResolver().call(
                        Uri.parse("content://dev.nativecomplements.module.shade"),
                        "read", null, null);
                value = result != null && result.getBoolean("signalDisplay", false);
            } catch (RuntimeException ignored) {
                log.accept("SIGNAL_SETTINGS_UNAVAILABLE");
            }
            enabled = value;
            requestRedraw();
        });
        try {
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        int moduleUid = context.getPackageManager()
                                .getApplicationInfo("dev.nativecomplements.module", 0).uid;
                        // Reloads only for the expected action sent from the UID of the package
                        // named in the code; lookup errors are ignored.
                        if ("dev.nativecomplements.module.SHADE_CHANGED"
                                .equals(intent.getAction())
                                && getSentFromUid() == moduleUid) {
                            loadSettings.run();
                        }
                    } catch (Exception ignored) {}
                }
            }, new IntentFilter("dev.nativecomplements.module.SHADE_CHANGED"),
                    null, MAIN, Context.RECEIVER_EXPORTED);
            loadSettings.run();
        } catch (RuntimeException ignored) {
            // If registration throws, the feature stays off and any adjusted drawables are
            // repainted native.
            enabled = false;
            requestRedraw();
        }
    }

    /**
     * Latest telephony state for one subscription; the owner is held weakly so a collected
     * repository drops its entry.
     */
    private static final class Radio {
        final WeakReference<Object> owner;
        SignalStrength strength;
        ServiceState service;
        boolean ntn;

        Radio(Object owner) {
            this.owner = new WeakReference<>(owner);
        }
    }

    /**
     * One rewritten drawable, held weakly, with the subscription and the unadjusted state REDRAW
     * recomputes from.
     */
    private static final class Paint {
        final WeakReference<Drawable> drawable;
        int subId;
        int nativeState;

        Paint(Drawable drawable, int subId, int nativeState) {
            this.drawable = new WeakReference<>(drawable);
            this.subId = subId;
            this.nativeState = nativeState;
        }
    }

    /**
     * Reflective handles for one repository callback class: repository field, subscription field
     * and the three hooked callbacks.
     */
    private record Callback(
            Field repo,
            Field sub,
            Method strength,
            Method service,
            Method ntn
    ) {}

    /**
     * The drawable and subscription bound to the current emit on this thread.
     */
    private record Binding(Drawable drawable, int subId) {}
}
