/*
 * An Xposed module that acts only in the launcher package's processes, hooking its touch
 * interaction service and handler at most once per process. The service's onCreate registers
 * broadcast receivers, and onDestroy unregisters them. onInputEvent passes each MotionEvent to a
 * GestureGate and drops the events it claims. Gate targets arrive in STATE broadcasts, which must
 * come from the system UI uid and carry a binder whose liveness gates claims. HISTORY broadcasts
 * from the system uid configure a RecentsFilter.
 */
package dev.local.sunwindowdemo;

import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class LauncherGuard extends XposedModule {
    static final String PACKAGE = "com.google.android.apps.nexuslauncher";
    static final String STATE = "dev.nativecomplements.module.GUARD_STATE";
    static final String QUERY = "dev.nativecomplements.module.QUERY_GUARD_STATE";

    private final GestureGate gate = new GestureGate();
    private Context context; private BroadcastReceiver receiver;
    private BroadcastReceiver historyReceiver; private IBinder visualLease;
    private RecentsFilter recents;
    private boolean eligible, attempted; private int claims;

    @Override public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // Accepts the package's own process or a ':'-suffixed subprocess, never the system server.
        eligible = !param.isSystemServer() && (PACKAGE.equals(param.getProcessName())
                || param.getProcessName().startsWith(PACKAGE + ':'));
    }

    @Override public synchronized void onPackageLoaded(XposedModuleInterface.PackageLoadedParam param) {
        // attempted makes setup one-shot even when it fails, and synchronized stops two loads from
        // racing past the flag.
        if (!eligible || attempted || !PACKAGE.equals(param.getPackageName())) return;
        attempted = true; List<XposedInterface.HookHandle> installed = new ArrayList<>();
        // Installed outside the try block, so a guard failure below does not undo it.
        LauncherRotationSuggestion.install(this, param.getDefaultClassLoader(), this::note);
        try {
            ClassLoader loader = param.getDefaultClassLoader();
            Class<?> handler = Class.forName("com.android.quickstep.TouchInteractionHandler", false, loader);
            Class<?> service = Class.forName("com.android.quickstep.TouchInteractionService", false, loader);
            Method inputEvent = handler.getDeclaredMethod("onInputEvent", InputEvent.class);
            // All members are looked up before any hook is added, so a missing method aborts with
            // nothing installed.
            Method displayId = InputEvent.class.getDeclaredMethod("getDisplayId");
            displayId.setAccessible(true);
            Method create = service.getDeclaredMethod("onCreate");
            Method destroy = service.getDeclaredMethod("onDestroy");
            // A non-void return type is treated as an unexpected signature and also aborts.
            if (inputEvent.getReturnType() != void.class || create.getReturnType() != void.class
                    || destroy.getReturnType() != void.class) throw new NoSuchMethodException("signature");
            // Connects after the original onCreate has run; a failure disables the gate and logs
            // only the exception's class name.
            installed.add(hook(create).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object result = chain.proceed(); try { connect((Context) chain.getThisObject()); }
                catch (Throwable ignored) { gate.disable(); note("GUARD_STATE_FAILED "
                        + ignored.getClass().getSimpleName()); }
                return result;
            }));
            installed.add(hook(destroy).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                // Receivers are torn down before the original onDestroy runs.
                disconnect(); return chain.proceed();
            }));
            installed.add(hook(inputEvent).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                // Non-motion events pass straight through.
                Object argument = chain.getArg(0); if (!(argument instanceof MotionEvent event)) return chain.proceed();
                boolean fingerTool = event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) && event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER;
                // fingerTool needs a touchscreen source and a finger as the first pointer's tool;
                // the display id comes from the reflective method.
                if (gate.event(event.getActionMasked(), event.getRawX(), event.getRawY(), fingerTool,
                        (Integer) displayId.invoke(event), event.getDeviceId(), event.getDownTime())) {
                    // Returning null without proceeding drops the event from the launcher, and
                    // only the first 30 claimed downs are logged.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && claims++ < 30) note("GUARD_OWNED corner-stream");
                    return null;
                }
                return chain.proceed();
            }));
            note("GUARD_READY hooks=" + installed.size()); BackVisual.install(this, loader);
            // Recents filtering is optional: a failure logs and leaves recents null, which the
            // history receiver checks.
            try { recents = new RecentsFilter(loader, this::note); recents.install(this); }
            catch (Throwable ignored) { recents = null; note("RECENTS_DISABLED " + ignored.getClass().getSimpleName()); }
        } catch (Throwable ignored) {
            // Any setup failure removes every hook added so far, clears the receivers and logs the
            // failure.
            for (var hook : installed) try { hook.unhook(); } catch (Throwable ignoredToo) {}
            disconnect(); note("GUARD_DISABLED " + ignored.getClass().getSimpleName());
        }
    }

    private void connect(Context value) {
        // Reconnecting first tears down any earlier registration, then keeps the application
        // context.
        disconnect(); context = value.getApplicationContext();
        LauncherRotationSuggestion.connect(context); BackVisual.publish(context);
        receiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) {
            if (!STATE.equals(i.getAction())) return;
            // Only STATE broadcasts from the system UI package's uid are honoured, and a failed
            // lookup ignores the broadcast.
            try { if (getSentFromUid() != context.getPackageManager()
                    .getApplicationInfo("com.android.systemui", 0).uid) return; }
            catch (Exception ignored) { return; }
            // enabled false, or a missing lease binder, disables the gate.
            if (!i.getBooleanExtra("enabled", false)) {
                gate.disable(); note("GUARD_STATE disabled"); return;
            }
            Bundle extras = i.getExtras(); IBinder lease = extras == null ? null : extras.getBinder("lease");
            if (lease == null) { gate.disable(); return; }
            // A new lease republishes the back visual, and the lease's isBinderAlive becomes the
            // gate's liveness check.
            if (lease != visualLease) { visualLease = lease; BackVisual.publish(context); }
            // A rejected geometry leaves the gate disabled, because update clears its state first.
            boolean accepted = gate.update(i.getIntExtra("width", 0), i.getIntExtra("height", 0),
                    i.getIntArrayExtra("rects"), i.getIntArrayExtra("handleRects"),
                    lease::isBinderAlive);
            note(accepted ? "GUARD_STATE enabled" : "GUARD_STATE rejected-geometry");
        } };
        context.registerReceiver(receiver, new IntentFilter(STATE), null, null, Context.RECEIVER_EXPORTED);
        historyReceiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) {
            // History settings are accepted only from the system uid with protocol 16, and only
            // once recents is installed.
            if (getSentFromUid() != Process.SYSTEM_UID || i.getIntExtra("protocol", 0) != 16 || recents == null) return;
            recents.configure(i);
        } };
        context.registerReceiver(historyReceiver, new IntentFilter(
                "dev.nativecomplements.module.HISTORY"), null, null, Context.RECEIVER_EXPORTED);
        // Two queries go out with the sender's identity shared, one to the android package and one
        // to the system UI package.
        context.sendBroadcast(new Intent("dev.nativecomplements.module.HISTORY_QUERY")
                .setPackage("android"), null, BroadcastOptions.makeBasic()
                .setShareIdentityEnabled(true).toBundle());
        context.sendBroadcast(new Intent(QUERY).setPackage("com.android.systemui"), null,
                BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    private void disconnect() {
        // The gate and lease are cleared before unregistering so no claim outlives the connection;
        // unregister errors are swallowed.
        gate.disable(); visualLease = null;
        if (context != null && receiver != null) try { context.unregisterReceiver(receiver); }
        catch (RuntimeException ignored) {}
        if (context != null && historyReceiver != null) try { context.unregisterReceiver(historyReceiver); }
        catch (RuntimeException ignored) {}
        context = null; receiver = null; historyReceiver = null;
    }
    /**
     * Logging failures are swallowed, so a note never throws out of a hook.
     */
    private void note(String message) { try { log(Log.INFO, "CornerGuard", message); }
        catch (Throwable ignored) {} }
}
