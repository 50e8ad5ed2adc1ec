/*
 * Makes Telecom in the system server reject incoming SIM calls that match user-configured rules.
 * It does this by replacing the call-filtering result with one that rejects the call and logs it.
 * onSystemServerStarting resolves every private Telecom member it needs by reflection. It then
 * hooks each CallsManager constructor to capture a Context and hooks onCallFilteringComplete. The
 * first captured Context starts a background worker. The worker loads configuration and contact
 * numbers from CallBlockingProvider through ContentResolver.call, refreshes them on content
 * changes and once a minute, and records blocked calls. The filter hook only reads the volatile
 * snapshots the worker writes and hands rule matching to CallBlockingRules.
 */
package dev.local.sunwindowdemo.features.callblocking;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import dev.local.sunwindowdemo.features.diagnostics.Diagnostics;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class CallBlockingModule extends XposedModule {
    /**
     * Whole-Bundle snapshot swapped atomically by reload. Bundle.EMPTY means no valid config is
     * loaded: decide then reads enabled as false and lets every call through, and reload uses
     * identity with EMPTY to detect a first load.
     */
    private volatile Bundle config = Bundle.EMPTY;
    /**
     * Null numbers, expiry 0 and uid -1 form the "unknown" state, which decide treats as having no
     * contacts permission.
     */
    private volatile Contacts contacts = new Contacts(null, 0, -1);
    /**
     * Fed by decide for every call the pattern rules did not block, so the repeat history includes
     * calls that were let through.
     */
    private final CallBlockingRules.Repeats repeats = new CallBlockingRules.Repeats();
    /**
     * Calls already queued for recording, keyed weakly so finished call objects can still be
     * collected. It is guarded by synchronizing on itself because the set is not thread-safe.
     */
    private final Set<Object> recorded = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Assigned once in connect and null until the first CallsManager is constructed; decide
     * refuses to block while it is null.
     */
    private Handler worker;
    private Context context;
    /**
     * Read on the original result to see whether Telecom was already going to allow the call.
     */
    private Field nativeAllows;
    /**
     * This and the following Method fields are resolved once in onSystemServerStarting; if any one
     * is missing, no hook stays installed.
     */
    private Method emergencySms;
    private Method managerContext;
    private Method registrar;
    private Method account;
    private Method subscription;
    private Method incoming;
    private Method selfManaged;
    private Method emergency;
    private Method ecbm;
    private Method hasProperty;
    private Method target;
    private Method presentation;
    private Method handle;
    private Method state;
    private Method user;
    private Method builderFrom;
    private Method allow;
    private Method reject;
    private Method addLog;
    private Method notification;
    private Method audio;
    private Method silence;
    private Method blockReason;
    private Method appName;
    private Method component;
    private Method response;
    private Method build;
    /**
     * Elapsed-realtime of the last logged failure; 0 means none has been logged yet.
     */
    private long lastFailure;
    /**
     * Set only when loading into the system server process; onSystemServerStarting does nothing
     * otherwise.
     */
    private boolean eligible;
    /**
     * Ensures hook installation is tried at most once, even if the start callback repeats.
     */
    private boolean attempted;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        eligible = param.isSystemServer();
    }

    @Override
    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        if (!eligible || attempted) return;
        attempted = true;
        List<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            ClassLoader loader = param.getClassLoader();
            // Classes are loaded with initialize=false so their static initializers are not run
            // early by the lookup.
            Class<?> manager = Class.forName("com.android.server.telecom.CallsManager", false, loader);
            Class<?> callClass = Class.forName("com.android.server.telecom.Call", false, loader);
            Class<?> decisionClass = Class.forName("com.android.server.telecom.callfiltering.CallFilteringResult", false, loader);
            Class<?> decisionBuilder = Class.forName(decisionClass.getName() + "$Builder", false, loader);
            nativeAllows = decisionClass.getDeclaredField("shouldAllowCall");
            nativeAllows.setAccessible(true);
            // Guards the getBoolean call in the filter hook, which needs a primitive boolean
            // field.
            if (nativeAllows.getType() != boolean.class) throw new NoSuchFieldException("CallFilteringResult.shouldAllowCall boolean");
            Class<?> registrarClass = Class.forName("com.android.server.telecom.PhoneAccountRegistrar", false, loader);
            emergencySms = method(TelephonyManager.class, "isInEmergencySmsMode");
            managerContext = method(manager, "getContext");
            registrar = method(manager, "getPhoneAccountRegistrar");
            account = method(registrarClass, "getPhoneAccountUnchecked", PhoneAccountHandle.class);
            subscription = method(registrarClass, "getSubscriptionIdForPhoneAccount", PhoneAccountHandle.class);
            incoming = method(callClass, "isIncoming");
            selfManaged = method(callClass, "isSelfManaged");
            emergency = method(callClass, "isEmergencyCall");
            ecbm = method(callClass, "isInECBM");
            hasProperty = method(callClass, "hasProperty", int.class);
            target = method(callClass, "getTargetPhoneAccount");
            presentation = method(callClass, "getHandlePresentation");
            handle = method(callClass, "getHandle");
            state = method(callClass, "getState");
            user = method(callClass, "getAssociatedUser");
            builderFrom = method(decisionBuilder, "from", decisionClass);
            allow = method(decisionBuilder, "setShouldAllowCall", boolean.class);
            reject = method(decisionBuilder, "setShouldReject", boolean.class);
            addLog = method(decisionBuilder, "setShouldAddToCallLog", boolean.class);
            notification = method(decisionBuilder, "setShouldShowNotification", boolean.class);
            audio = method(decisionBuilder, "setShouldScreenViaAudio", boolean.class);
            silence = method(decisionBuilder, "setShouldSilence", boolean.class);
            blockReason = method(decisionBuilder, "setCallBlockReason", int.class);
            appName = method(decisionBuilder, "setCallScreeningAppName", CharSequence.class);
            component = method(decisionBuilder, "setCallScreeningComponentName", String.class);
            response = method(decisionBuilder, "setCallScreeningResponse", Class.forName("android.telecom.CallScreeningService$ParcelableCallResponse", false, loader), boolean.class);
            build = method(decisionBuilder, "build");
            Method filter = method(manager, "onCallFilteringComplete", callClass, decisionClass, boolean.class);
            // Checks return types as well as names and parameters, so same-named methods with
            // other signatures disable the module instead of being invoked wrongly.
            if (filter.getReturnType() != void.class || subscription.getReturnType() != int.class
                || build.getReturnType() != decisionClass) {
                throw new NoSuchMethodException("Telecom filter signatures");
            }
            // Each constructor hook reads the manager's Context after the original constructor
            // finishes. connect ignores every call after the first, so several managers still
            // start one worker.
            for (Constructor<?> constructor : manager.getDeclaredConstructors()) {
                hooks.add(hook(constructor).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        try {
                            connect((Context) managerContext.invoke(chain.getThisObject()));
                        } catch (Throwable error) {
                            failure(error);
                        }
                        return result;
                    }));
            }
            hooks.add(hook(filter).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Decision decision = null;
                Object replacement = null;
                Bundle event = null;
                try {
                    // A call that Telecom already blocks, or a null result, passes through
                    // unchanged; only allowed calls are re-examined.
                    if (chain.getArg(1) != null && nativeAllows.getBoolean(chain.getArg(1))) {
                        decision = decide(chain.getThisObject(), chain.getArg(0));
                    }
                    if (decision != null) {
                        // The builder starts as a copy of the original result, so fields not set
                        // below keep Telecom's values.
                        Object builder = builderFrom.invoke(null, chain.getArg(1));
                        // The overrides produce a rejected call that is added to the call log,
                        // with no notification, no audio screening and no silencing.
                        allow.invoke(builder, false);
                        reject.invoke(builder, true);
                        addLog.invoke(builder, true);
                        notification.invoke(builder, false);
                        audio.invoke(builder, false);
                        silence.invoke(builder, false);
                        blockReason.invoke(builder, 1);
                        appName.invoke(builder, "类原生补全");
                        // Wrapping null in an array passes one null argument; a bare null would be
                        // taken as the whole varargs array.
                        component.invoke(builder, new Object[] { null });
                        response.invoke(builder, null, false);
                        replacement = build.invoke(builder);
                        event = decision.entry();
                    }
                } catch (Throwable error) {
                    // Any failure leaves replacement null, so the original result proceeds
                    // untouched.
                    failure(error);
                }
                // Only the filtering result argument is swapped; the call and the third argument
                // are passed through as received.
                Object result = replacement == null ? chain.proceed()
                    : chain.proceed(new Object[] { chain.getArg(0), replacement, chain.getArg(2) });
                // Recording happens after the original method returns and only for the first
                // result seen per call object. The provider call is posted to the worker, off the
                // thread running the filter hook.
                if (event != null) {
                    boolean first;
                    synchronized (recorded) {
                        first = recorded.add(chain.getArg(0));
                    }
                    if (first) {
                        Bundle entry = event;
                        worker.post(() -> record(entry));
                    }
                }
                return result;
            }));
            note("CALL_BLOCKING_HOOK_READY hooks=" + hooks.size() + " version=0.9.19-signal-test1");
        } catch (Throwable error) {
            // Undoing the hooks already made keeps the state all-or-nothing when a later lookup or
            // hook fails.
            for (XposedInterface.HookHandle hook : hooks) {
                try { hook.unhook(); } catch (Throwable ignored) {}
            }
            note("CALL_BLOCKING_DISABLED " + error.getClass().getSimpleName());
        }
    }

    /**
     * Synchronized and guarded by worker, so only the first Context is kept and only one thread is
     * started.
     */
    private synchronized void connect(Context value) {
        if (worker != null) return;
        context = value;
        HandlerThread thread = new HandlerThread("NativeComplements-Calls", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        worker = new Handler(thread.getLooper());
        Diagnostics.initialize(context, "system");
        // Both observers deliver onChange on the worker handler. As a result reload,
        // reloadContacts and poll all run serially on one thread.
        worker.post(() -> {
            try {
                context.getContentResolver().registerContentObserver(CallBlockingProvider.CONFIG, true,
                    new ContentObserver(worker) {
                        @Override
                        public void onChange(boolean selfChange) {
                            reload();
                        }
                    });
            } catch (Throwable error) {
                failure(error);
            }
            try {
                context.getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true,
                    new ContentObserver(worker) {
                        @Override
                        public void onChange(boolean selfChange) {
                            // The cached contacts are dropped before refetching, so decide cannot
                            // act on a stale list while the new one loads.
                            contacts = new Contacts(null, 0, -1);
                            reloadContacts();
                        }
                    });
            } catch (Throwable error) {
                failure(error);
            }
            // Starts the periodic refresh after the observers are in place.
            poll();
        });
    }

    /**
     * Reschedules itself every 60 seconds, so config is refreshed even when no change notification
     * arrives.
     */
    private void poll() {
        reload();
        worker.postDelayed(this::poll, 60_000);
    }

    private void reload() {
        // The provider is called under the system server's own identity, not that of whichever
        // binder caller is on this thread.
        long token = Binder.clearCallingIdentity();
        try {
            Bundle loaded = context.getContentResolver().call(CallBlockingProvider.CONFIG, "read", null, null);
            // A null answer goes to the catch block, which resets config to EMPTY and so disables
            // blocking until a later reload succeeds.
            if (loaded == null) throw new IllegalStateException("empty config");
            Bundle previous = config;
            config = new Bundle(loaded);
            // Runs on every reload. Contacts therefore refresh at least each minute, and the
            // 65-second expiry set in reloadContacts outlasts one 60-second poll interval.
            reloadContacts();
            // Logs only on the first load or when updated_at or enabled changes, so routine polls
            // stay quiet.
            if (previous == Bundle.EMPTY || previous.getLong("updated_at") != loaded.getLong("updated_at")
                || previous.getBoolean("enabled") != loaded.getBoolean("enabled")) {
                note("CALL_BLOCKING_CONFIG version=0.9.19-signal-test1"
                    + " enabled=" + loaded.getBoolean("enabled")
                    + " updatedAt=" + loaded.getLong("updated_at")
                    + " sim1RejectAll=" + loaded.getBoolean("sim1_reject_all")
                    + " sim2RejectAll=" + loaded.getBoolean("sim2_reject_all")
                    + " sim2Follow=" + loaded.getBoolean("sim2_follow_sim1")
                    + " sim1Rules=" + ruleCount(loaded, "sim1_patterns")
                    + " sim2Rules=" + ruleCount(loaded, "sim2_patterns")
                    + " wall=" + System.currentTimeMillis()
                    + " elapsed=" + SystemClock.elapsedRealtime()
                    + " thread=" + Thread.currentThread().getName());
            }
            // The backend call with an empty error string reports to the provider that the config
            // was read successfully.
            Bundle ack = new Bundle();
            ack.putString("error", "");
            context.getContentResolver().call(CallBlockingProvider.CONFIG, "backend",
                "0.9.19-signal-test1", ack);
        } catch (Throwable error) {
            config = Bundle.EMPTY;
            failure(error);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Contacts are fetched only when some slot's effective settings reject strangers. Example:
     * enabled, sim1_reject_strangers false, sim2_follow_sim1 true means slot 2 uses sim1 settings,
     * so no slot needs contacts and the cache is cleared.
     */
    private void reloadContacts() {
        Bundle value = config;
        if (!value.getBoolean("enabled") || (!value.getBoolean("sim1_reject_strangers")
            && (value.getBoolean("sim2_follow_sim1") || !value.getBoolean("sim2_reject_strangers")))) {
            contacts = new Contacts(null, 0, -1);
            return;
        }
        try {
            Bundle response = context.getContentResolver().call(CallBlockingProvider.CONFIG, "contacts", null, null);
            // A missing response or missing "numbers" array leaves numbers null, which decide
            // treats as no permission.
            String[] values = response == null ? null : response.getStringArray("numbers");
            if (values == null) Diagnostics.event(context, "system", "contacts_unavailable");
            // The uid from the response is later checked for READ_CONTACTS; it is -1 when absent,
            // which also counts as no permission.
            contacts = new Contacts(values == null ? null : Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values))),
                SystemClock.elapsedRealtime() + 65_000, response == null ? -1 : response.getInt("permission_uid", -1));
        } catch (Throwable error) {
            contacts = new Contacts(null, 0, -1);
            failure(error);
        }
    }

    private static int ruleCount(Bundle value, String key) {
        String[] rules = value.getStringArray(key);
        return rules == null ? 0 : rules.length;
    }

    /**
     * Returns null to leave the call as Telecom decided, or a Decision carrying the log entry to
     * block it. Checks on config and the call come before any telephony lookups.
     */
    private Decision decide(Object manager, Object call) throws Exception {
        Bundle value = config;
        if (!value.getBoolean("enabled") || context == null || worker == null || !((Boolean) incoming.invoke(call))
            || (Boolean) selfManaged.invoke(call) || (Boolean) emergency.invoke(call) || (Boolean) ecbm.invoke(call)
            || (Boolean) hasProperty.invoke(call, 1)
            || (Boolean) hasProperty.invoke(call, 1024)) {
            return null;
        }
        int callState = ((Integer) state.invoke(call)).intValue();
        // Calls in states 7 or 9 are left alone.
        if (callState == 7 || callState == 9) return null;
        UserHandle callUser = (UserHandle) user.invoke(call);
        // Only calls for the system server process's own user are considered.
        if (callUser == null || !callUser.equals(android.os.Process.myUserHandle())) return null;
        long token = Binder.clearCallingIdentity();
        try {
            TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
            if (telephony == null) return null;
            // UnsupportedOperationException from the emergency SMS query counts as "not in
            // emergency SMS mode". Any other failure propagates, and the hook then keeps the
            // original result.
            try {
                if (((Boolean) emergencySms.invoke(telephony)).booleanValue()) return null;
            } catch (InvocationTargetException error) {
                if (!(error.getCause() instanceof UnsupportedOperationException)) throw error;
            }
            PhoneAccountHandle targetAccount = (PhoneAccountHandle) target.invoke(call);
            if (targetAccount == null) return null;
            Object phoneAccounts = registrar.invoke(manager);
            PhoneAccount phoneAccount = (PhoneAccount) account.invoke(phoneAccounts, targetAccount);
            // Accounts without the SIM subscription capability, for example VoIP accounts, are
            // never blocked.
            if (phoneAccount == null || !phoneAccount.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) return null;
            int subscriptionId = ((Integer) subscription.invoke(phoneAccounts, targetAccount)).intValue();
            SubscriptionManager subscriptions = context.getSystemService(SubscriptionManager.class);
            SubscriptionInfo subscriptionInfo;
            try {
                // A SecurityException is logged and the call is allowed rather than guessing its
                // slot.
                subscriptionInfo = subscriptions == null ? null : subscriptions.getActiveSubscriptionInfo(subscriptionId);
            } catch (SecurityException error) {
                note("SIM_LOOKUP_UNAVAILABLE");
                return null;
            }
            if (subscriptionInfo == null) return null;
            int slot = subscriptionInfo.getSimSlotIndex();
            // Only slot indexes 0 and 1 map to the two configured SIMs; any other slot is allowed.
            if (slot < 0 || slot > 1) return null;
            Uri number = (Uri) handle.invoke(call);
            // The scheme-specific part of a "tel:+123" handle is "+123"; a call with no handle is
            // matched as an empty string.
            String raw = number == null ? "" : number.getSchemeSpecificPart();
            CallBlockingRules.Decision ruleDecision = CallBlockingRules.decide(true, slot,
                value.getBoolean("sim1_reject_all"), value.getStringArray("sim1_patterns"),
                value.getBoolean("sim2_follow_sim1"), value.getBoolean("sim2_reject_all"),
                value.getStringArray("sim2_patterns"), raw);
            // Stranger and repeat-caller checks run only when the pattern rules did not already
            // block.
            if (!ruleDecision.blocked) {
                // Only a tel: number whose presentation is allowed gets a normalized number;
                // withheld or non-tel callers use "" for repeat tracking and contact lookup.
                String repeatNumber = number != null && "tel".equals(number.getScheme())
                    && ((Integer) presentation.invoke(call)).intValue() == TelecomManager.PRESENTATION_ALLOWED
                    ? CallBlockingRules.normalizeNumber(raw) : "";
                boolean repeat = repeats.observe(call, subscriptionId, repeatNumber, SystemClock.elapsedRealtime());
                // Slot 0, or slot 1 following slot 1's rules from SIM 1, reads sim1_ keys.
                // Example: slot 1 with sim2_follow_sim1 true reads sim1_reject_strangers.
                String prefix = slot == 0 || value.getBoolean("sim2_follow_sim1") ? "sim1_" : "sim2_";
                Contacts known = contacts;
                // Permission holds only with a loaded list, before expiry, with a valid uid, and
                // while that uid still holds READ_CONTACTS at call time.
                boolean permission = known.numbers != null && SystemClock.elapsedRealtime() < known.expires
                    && known.uid >= 0 && context.checkPermission(Manifest.permission.READ_CONTACTS, -1, known.uid)
                    == PackageManager.PERMISSION_GRANTED;
                boolean contact = permission && known.numbers.contains(repeatNumber);
                ruleDecision = CallBlockingRules.stranger(ruleDecision,
                    value.getBoolean(prefix + "reject_strangers"), permission, contact,
                    value.getBoolean(prefix + "allow_repeat"), repeat, repeatNumber);
            }
            // A diagnostic event is emitted for every call that reaches rule evaluation, whether
            // it is blocked or allowed.
            Diagnostics.event(context, "system",
                ruleDecision.blocked ? "call_blocked" : "call_allowed");
            if (!ruleDecision.blocked) return null;
            // These keys form the entry the provider's "record" method stores; the raw number is
            // kept, not the normalized one.
            Bundle event = new Bundle();
            event.putLong("time", System.currentTimeMillis());
            event.putString("number", raw);
            event.putInt("slot_index", slot);
            event.putInt("subscription_id", subscriptionId);
            event.putString("sim_label", String.valueOf(subscriptionInfo.getDisplayName()));
            event.putString("reason", ruleDecision.reason);
            event.putString("matched_pattern", ruleDecision.matchedPattern);
            note("CALL_BLOCKED sim=" + (slot + 1) + " reason=" + ruleDecision.reason);
            return new Decision(event);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * The provider must answer with stored set to true; anything else is reported through the
     * throttled failure log.
     */
    private void record(Bundle event) {
        long token = Binder.clearCallingIdentity();
        try {
            Bundle result = context.getContentResolver().call(CallBlockingProvider.CONFIG, "record", null, event);
            if (result == null || !result.getBoolean("stored")) throw new IllegalStateException("record not stored");
        } catch (Throwable error) {
            failure(error);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * getDeclaredMethod finds only methods declared on that exact class, not inherited ones; a
     * miss throws and disables the module.
     */
    private static Method method(Class<?> type, String name, Class<?>... types) throws Exception {
        Method value = type.getDeclaredMethod(name, types);
        value.setAccessible(true);
        return value;
    }

    /**
     * Logs at most one failure per 60 seconds. Example: with a failure logged at 100000 ms, one at
     * 130000 is dropped and one at 160000 is logged.
     */
    private synchronized void failure(Throwable error) {
        long now = SystemClock.elapsedRealtime();
        if (lastFailure != 0 && now - lastFailure < 60_000) return;
        lastFailure = now;
        Throwable cause = error;
        while (cause instanceof InvocationTargetException && cause.getCause() != null) cause = cause.getCause();
        StackTraceElement[] frames = cause.getStackTrace();
        String origin = frames.length == 0 ? "unknown" : frames[0].getClassName() + "."
            + frames[0].getMethodName() + ":" + frames[0].getLineNumber();
        note("CALL_BLOCKING_ERROR type=" + error.getClass().getSimpleName()
            + " cause=" + cause.getClass().getSimpleName()
            + " at=" + origin
            + " elapsed=" + now
            + " thread=" + Thread.currentThread().getName());
    }

    /**
     * Logging failures are swallowed, so reporting can never break a hook or the worker thread.
     */
    private void note(String message) {
        try {
            log(Log.INFO, "NativeComplements", message);
        } catch (Throwable ignored) {}
    }

    /**
     * Immutable snapshot replaced as a whole, so decide sees numbers, expiry and uid from the same
     * load.
     */
    private record Contacts(Set<String> numbers, long expires, int uid) {
    }

    /**
     * Non-null only for calls that are to be blocked; entry is the bundle passed to record.
     */
    private record Decision(Bundle entry) {
    }
}
