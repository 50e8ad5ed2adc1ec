/*
 * Runs in the window manager's process and redirects Back for the engine's linked back root. Each
 * callback passed to BackNavigationInfo.Builder is wrapped in a forwarding proxy when it is the
 * callback installed on the root's window. A system callback's onBackInvoked is routed to the
 * engine straight away. An app callback's onBackInvoked records a Pending that lives 1200 ms, and
 * within that time the app's following onBackPressed or plain finishActivity for the root token is
 * consumed and routed instead. Back start, back cancel, a fresh touch, expiry or a failed forward
 * clear the Pending, which is shared across binder threads, the main handler and pointer events
 * through an atomic reference.
 */
package dev.local.sunwindowdemo;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

final class LinkedBack {
    /**
     * Reflection helper from which the constructor resolves every framework class, method and
     * field used here.
     */
    private final FrameworkAccess frameworkAccess;
    private final WindowEngine engine;
    private final Consumer<String> log;
    private final Method callbackSetter;
    private final Method asInterface;
    private final Method backPressed;
    private final Method finishActivity;
    private final Method registerPointer;
    private final Class<?> pointerType;
    private final String descriptor;
    /**
     * Transaction codes are read from the generated stub class rather than fixed numbers, so they
     * follow the framework's own numbering.
     */
    private final int invokeCode;
    private final int cancelCode;
    private final int startCode;
    /**
     * Displays that already have a pointer listener, compared by identity; only touched inside the
     * synchronized observe.
     */
    private final Set<Object> observed = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * At most one pending Back; stale timers and callers clear it with compareAndSet, so a newer
     * record is never wiped by an older one.
     */
    private final AtomicReference<Pending> pending = new AtomicReference<>();

    /**
     * Resolves every framework member the hooks and wrap rely on, so construction throws before
     * any hook exists.
     */
    private LinkedBack(FrameworkAccess frameworkAccess, WindowEngine engine,
            Consumer<String> log) throws Exception {
        this.frameworkAccess = frameworkAccess;
        this.engine = engine;
        this.log = log;
        ClassLoader classLoader = frameworkAccess.task.getClassLoader();
        Class<?> callback = Class.forName("android.window.IOnBackInvokedCallback", false,
                classLoader);
        Class<?> stub = Class.forName("android.window.IOnBackInvokedCallback$Stub", false,
                classLoader);
        callbackSetter = frameworkAccess.method(
                Class.forName("android.window.BackNavigationInfo$Builder", false, classLoader),
                "setOnBackInvokedCallback", callback);
        asInterface = frameworkAccess.method(stub, "asInterface", IBinder.class);
        descriptor = (String) frameworkAccess.field(callback, "DESCRIPTOR").get(null);
        invokeCode = frameworkAccess.field(stub, "TRANSACTION_onBackInvoked").getInt(null);
        cancelCode = frameworkAccess.field(stub, "TRANSACTION_onBackCancelled").getInt(null);
        startCode = frameworkAccess.field(stub, "TRANSACTION_onBackStarted").getInt(null);
        Class<?> controller = Class.forName("com.android.server.wm.ActivityClientController",
                false, classLoader);
        backPressed = frameworkAccess.method(controller, "onBackPressed", IBinder.class,
                Class.forName("android.app.IRequestFinishCallback", false, classLoader));
        finishActivity = frameworkAccess.method(controller, "finishActivity",
                IBinder.class, int.class, Intent.class, int.class);
        // Fail before hooking if the expected signatures or codes do not match.
        if (backPressed.getReturnType() != void.class
                || finishActivity.getReturnType() != boolean.class
                || invokeCode == cancelCode || invokeCode == startCode)
            throw new NoSuchMethodException("root Back signatures");
        // Results are discarded; these lookups matter only in whether they throw, which aborts
        // construction before hooking.
        frameworkAccess.method(frameworkAccess.activity, "forTokenLocked", IBinder.class);
        frameworkAccess.method(frameworkAccess.activity, "findMainWindow", boolean.class);
        Class<?> windowState = Class.forName("com.android.server.wm.WindowState", false,
                classLoader);
        Class<?> callbackInfo = frameworkAccess.method(windowState,
                "getOnBackInvokedCallbackInfo").getReturnType();
        frameworkAccess.method(callbackInfo, "getCallback");
        frameworkAccess.method(callbackInfo, "isSystemCallback");
        frameworkAccess.method(windowState, "isVisible");
        frameworkAccess.field(windowState, "mActivityRecord");
        pointerType = Class.forName("android.view.WindowManagerPolicyConstants$PointerEventListener",
                false, classLoader);
        registerPointer = frameworkAccess.method(frameworkAccess.dc,
                "registerPointerEventListener", pointerType);
    }

    static void install(XposedModule module, FrameworkAccess frameworkAccess,
            WindowEngine engine, List<XposedInterface.HookHandle> hooks, Consumer<String> log) {
        // Hooks installed so far are released again if any later step fails.
        List<XposedInterface.HookHandle> installed = new ArrayList<>();
        try {
            LinkedBack back = new LinkedBack(frameworkAccess, engine, log);
            installed.add(module.hook(back.callbackSetter)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                Object original = chain.getArg(0);
                Object proxy;
                try {
                    // A failed wrap falls back to the original callback, so Back keeps working
                    // unmodified.
                    proxy = back.wrap(original);
                } catch (Exception failure) {
                    log.accept("LINKED_BACK_WRAP_FAILED "
                            + FrameworkAccess.reason(failure));
                    proxy = original;
                }
                // When wrap returns its argument unchanged, the original call proceeds untouched.
                if (proxy == original) return chain.proceed();
                return chain.proceed(new Object[]{proxy});
            }));
            // A consumed onBackPressed returns null in place of running the original.
            installed.add(module.hook(back.backPressed)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> back.consume((IBinder) chain.getArg(0), "root-back")
                            ? null : chain.proceed()));
            // Only a call with 0 as the second argument and a null third argument is consumed,
            // returning false without finishing; any other call always proceeds.
            installed.add(module.hook(back.finishActivity)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> (int) chain.getArg(1) != 0 || chain.getArg(2) != null
                            || !back.consume((IBinder) chain.getArg(0), "root-finish")
                            ? chain.proceed() : Boolean.FALSE));
            // Hooks reach the shared list only after all three are installed.
            hooks.addAll(installed);
            log.accept("LINKED_ROOT_BACK_HOOK_READY hooks=" + installed.size());
        } catch (Throwable failure) {
            for (XposedInterface.HookHandle hook : installed) {
                try {
                    hook.unhook();
                } catch (Throwable ignored) {
                }
            }
            log.accept("LINKED_ROOT_BACK_HOOK_UNAVAILABLE "
                    + FrameworkAccess.reason(failure));
        }
    }

    /**
     * Wraps only when there is a root and the callback is the one currently installed on its
     * window, compared by binder; anything else comes back as it is.
     */
    private Object wrap(Object value) throws Exception {
        if (!(value instanceof IInterface callback)) return value;
        WindowEngine.BackRoot root = engine.linkedBackRoot();
        if (root == null) return value;
        Object info = frameworkAccess.call(root.window(), "getOnBackInvokedCallbackInfo");
        if (info == null) return value;
        Object installed = frameworkAccess.call(info, "getCallback");
        if (!(installed instanceof IInterface)
                || !((IInterface) installed).asBinder().equals(callback.asBinder())) return value;
        boolean system = frameworkAccess.bool(info, "isSystemCallback");
        // App callbacks need touch observation, because a new touch is one way their pending Back
        // gets cleared.
        if (!system) observe(root.display());
        IBinder original = callback.asBinder();
        Binder proxy = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply,
                    int flags) throws RemoteException {
                // Only callers the engine accepts drive this logic; every transaction is still
                // forwarded below.
                if (engine.backCaller(Binder.getCallingUid())) {
                    // A new start or cancel for the same activity means the earlier committed Back
                    // is over.
                    if (code == startCode || code == cancelCode) {
                        Pending current = pending.get();
                        if (current != null
                                && current.root().activity() == root.activity())
                            pending.compareAndSet(current, null);
                    }
                    if (code == invokeCode) {
                        // Checks the token and that no payload follows, then restores the
                        // position; a mismatch throws out before anything is forwarded.
                        int position = data.dataPosition();
                        try {
                            data.enforceInterface(descriptor);
                            data.enforceNoDataAvail();
                        } finally {
                            data.setDataPosition(position);
                        }
                        // A routed system-callback Back returns without forwarding; if routing
                        // fails, the transaction is forwarded as usual.
                        if (system && route(root, null, "system-callback")) return true;
                        // App callbacks are still forwarded; the pending record lets the app's
                        // follow-up back or finish call be consumed.
                        if (!system && engine.sameBackRoot(root)) {
                            long now = SystemClock.uptimeMillis();
                            // For example, a commit at 5000 ms expires at 6200 ms, and the timer
                            // clears only this exact record.
                            Pending current = new Pending(root, now, now + 1_200L, this);
                            pending.set(current);
                            new Handler(Looper.getMainLooper())
                                    .postDelayed(() -> pending.compareAndSet(current, null),
                                            1_200L);
                            log.accept("LINKED_BACK_COMMITTED task="
                                    + root.taskId() + " callback=app");
                        }
                    }
                }
                // Forward a copy of the transaction to the original callback.
                Parcel delegate = Parcel.obtain(original);
                try {
                    // Copies the whole parcel from offset 0, so the earlier peek at the token does
                    // not affect what the original receives.
                    delegate.appendFrom(data, 0, data.dataSize());
                    delegate.setDataPosition(0);
                    return original.transact(code, delegate, reply, flags);
                } catch (RemoteException | RuntimeException failure) {
                    // A failed forward clears the pending Back only if this proxy created it.
                    Pending current = pending.get();
                    if (current != null && current.owner() == this)
                        pending.compareAndSet(current, null);
                    throw failure;
                } finally {
                    delegate.recycle();
                }
            }
        };
        return asInterface.invoke(null, (IBinder) proxy);
    }

    /**
     * Synchronized so two callbacks cannot register twice on one display; the display is recorded
     * only after registration succeeds, so a failure is retried next time.
     */
    private synchronized void observe(Object display) throws Exception {
        if (observed.contains(display)) return;
        Object pointer = Proxy.newProxyInstance(pointerType.getClassLoader(),
                new Class<?>[]{pointerType}, (proxy, method, args) -> {
                    // Object methods are answered by identity, so the framework can compare and
                    // hash the listener.
                    if (method.getDeclaringClass() == Object.class) return switch (method.getName()) {
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        default -> "NativeComplements-linked-back";
                    };
                    // A new touch after the commit clears the pending Back.
                    if (args != null && args.length > 0
                            && args[0] instanceof MotionEvent event
                            && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        Pending current = pending.get();
                        // For example, with a commit at 5000, a down at 5100 clears it, while an
                        // older down at 4990 does not.
                        if (current != null && event.getEventTime() >= current.committed())
                            pending.compareAndSet(current, null);
                    }
                    return null;
                });
        registerPointer.invoke(display, pointer);
        observed.add(display);
    }

    /**
     * Only the app uid of the pending root can have its call consumed; an expired record is
     * cleared and the call proceeds.
     */
    private boolean consume(IBinder token, String reason) {
        Pending current = pending.get();
        if (current == null || Binder.getCallingUid() != current.root().uid()) return false;
        if (SystemClock.uptimeMillis() > current.expires()) {
            pending.compareAndSet(current, null);
            return false;
        }
        // The token is checked before compareAndSet, so a call for another token leaves the
        // pending Back in place; the compareAndSet lets only one concurrent call route.
        return engine.isBackRootToken(current.root(), token)
                && pending.compareAndSet(current, null)
                && route(current.root(), token, reason);
    }

    private boolean route(WindowEngine.BackRoot root, IBinder token, String reason) {
        // The engine then runs with this process's own identity instead of the incoming caller's,
        // restored in finally.
        long identity = Binder.clearCallingIdentity();
        try {
            return engine.returnLinkedBack(root, token, reason);
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * owner is the proxy that committed, so only its own failed forward clears the record.
     */
    private record Pending(WindowEngine.BackRoot root, long committed, long expires,
            Object owner) { }
}
