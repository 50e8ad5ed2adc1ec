/*
 * Runs inside the process that loads the shared rotation controller and hands each rotation
 * suggestion to the com.android.systemui package instead of showing the controller's own button.
 * The CONFIG broadcast receiver sets whether SystemUI is ready and which lease binder it holds.
 * When that state allows it, the hook on the button-state method suppresses the button and
 * publishes a Proposal binder. SystemUI then accepts, commits or rejects it through one-way
 * transactions. Every piece of static state is read and written on the main looper: the receiver,
 * death callbacks and transactions all post to or run on the main handler.
 */
package dev.local.sunwindowdemo;

import android.app.BroadcastOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;

import dev.local.sunwindowdemo.features.diagnostics.Diagnostics;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;

/**
 * Holds all state in static fields, so there is a single active proposal per process no matter how
 * many controllers exist.
 */
final class LauncherRotationSuggestion {
    /**
     * Outgoing broadcasts to SystemUI use ACTION, incoming configuration uses CONFIG, and CHANNEL
     * is the interface token that both send and onTransact require.
     */
    static final String ACTION = "dev.nativecomplements.module.LAUNCHER_ROTATION";
    static final String CONFIG = ACTION + ".CONFIG";
    static final String CHANNEL = ACTION + ".v1";

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Context application;
    /**
     * Status text sent to SystemUI on each connect call; install replaces it with a success or
     * failure text.
     */
    private static String hookStatus = "尚未安装";
    /**
     * Guards registration so the receiver is registered at most once, even if connect runs
     * repeatedly.
     */
    private static boolean connected;
    private static boolean remoteReady;
    private static IBinder hostLease;
    /**
     * The proposal SystemUI currently holds, or null; clearing it before acting keeps a second
     * restore or commit from running.
     */
    private static Proposal active;
    /**
     * Set while restore calls the hooked method itself, so that call passes straight through to
     * the original.
     */
    private static boolean restoring;

    /**
     * Each call re-sends the hook status, which presumably prompts SystemUI to answer with a
     * CONFIG broadcast; the receiver is registered only once.
     */
    static void connect(Context context) {
        application = context.getApplicationContext();
        Diagnostics.initialize(application, "launcher");
        if (!connected) {
            connected = true;
            application.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    try {
                        // getSentFromUid yields the sender's uid only when the sender shares its
                        // identity, so unshared or foreign broadcasts are dropped; lookup failures
                        // are swallowed below.
                        if (getSentFromUid() != context.getPackageManager()
                                .getApplicationInfo("com.android.systemui", 0).uid) return;
                        remoteReady = intent.getBooleanExtra("enabled", false);
                        IBinder lease = intent.getExtras() == null ? null
                                : intent.getExtras().getBinder("lease");
                        // Compared by identity; only a newly seen lease gets a death link, and
                        // older links stay but check hostLease before acting.
                        if (lease != hostLease) {
                            hostLease = lease;
                            if (lease != null) {
                                IBinder current = lease;
                                // Death notices arrive on a binder thread, so the reset is posted
                                // to main; if SystemUI dies holding the current lease, the button
                                // comes back.
                                lease.linkToDeath(() -> main.post(() -> {
                                    if (hostLease == current) {
                                        remoteReady = false;
                                        hostLease = null;
                                        if (active != null) active.restore();
                                    }
                                }), 0);
                            }
                        }
                        // Disabling via CONFIG while a proposal is out restores the controller's
                        // own button.
                        if (!remoteReady && active != null) active.restore();
                    } catch (Exception ignored) {
                    }
                }
            }, new IntentFilter(CONFIG), null, main, Context.RECEIVER_EXPORTED);
        }
        // Shares the sender identity so the receiving side can verify which process sent the
        // broadcast.
        application.sendBroadcast(
                new Intent(ACTION).setPackage("com.android.systemui").putExtra("hook", hookStatus),
                null,
                BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    /**
     * Sends a one-way transaction whose only content is the CHANNEL token, matching what
     * onTransact enforces; for example action 2 asks the proposal to commit. A RemoteException
     * yields false.
     */
    static boolean send(IBinder proposal, int action) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            return proposal.transact(action, data, null, Binder.FLAG_ONEWAY);
        } catch (RemoteException ignored) {
            return false;
        } finally {
            data.recycle();
        }
    }

    /**
     * Resolves every reflected member first, so a missing one throws into the outer catch, which
     * records the failure class name as the hook status.
     */
    static void install(XposedModule module, ClassLoader classLoader, Consumer<String> log) {
        try {
            Class<?> controller = Class.forName(
                    "com.android.systemui.shared.rotation.RotationButtonController",
                    false, classLoader);
            Field buttonField = controller.getDeclaredField("mRotationButton");
            Field contextField = controller.getDeclaredField("mContext");
            Field lastField = controller.getDeclaredField("mLastRotationSuggestion");
            Method state = controller.getDeclaredMethod("setRotateSuggestionButtonState",
                    boolean.class, boolean.class);
            Method currentView = buttonField.getType().getMethod("getCurrentView");
            Method hide = buttonField.getType().getMethod("hide");
            Field pendingField = controller.getDeclaredField("mPendingRotationSuggestion");
            Field handlerField = controller.getDeclaredField("mUiHandler");
            Field cancelField = controller.getDeclaredField("mCancelPendingRotationProposal");
            pendingField.setAccessible(true);
            handlerField.setAccessible(true);
            cancelField.setAccessible(true);
            buttonField.setAccessible(true);
            contextField.setAccessible(true);
            lastField.setAccessible(true);
            state.setAccessible(true);
            module.hook(state).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // Restore's own re-entrant call and any off-main-thread call run
                        // unchanged.
                        if (restoring || Looper.myLooper() != Looper.getMainLooper())
                            return chain.proceed();
                        Object controllerInstance = chain.getThisObject();
                        boolean visible = (boolean) chain.getArg(0);
                        // A hide request from the controller that owns the active proposal
                        // withdraws that proposal from SystemUI before the original hide runs.
                        if (!visible) {
                            if (active != null && active.owner == controllerInstance) {
                                Proposal previous = active;
                                active = null;
                                previous.publish(false);
                            }
                            return chain.proceed();
                        }
                        Context context = (Context) contextField.get(controllerInstance);
                        // Connects lazily from the controller's context if connect has not run
                        // yet.
                        if (!connected) connect(context);
                        // Falls back to the normal button unless SystemUI enabled the feature and
                        // its lease binder is still alive.
                        if (!remoteReady || hostLease == null || !hostLease.isBinderAlive())
                            return chain.proceed();
                        Object button = buttonField.get(controllerInstance);
                        View view = button == null ? null : (View) currentView.invoke(button);
                        // Requires a click listener because a commit is carried out with
                        // performClick on this view.
                        if (view == null || !view.hasOnClickListeners()) return chain.proceed();
                        // A newer suggestion replaces the old one; SystemUI is told the old one is
                        // gone, and it is not restored.
                        if (active != null) active.publish(false);
                        Proposal proposal = new Proposal(context, controllerInstance, button,
                                view, hide, state, lastField);
                        active = proposal;
                        // Clears the controller's pending flag and removes its posted cancel
                        // runnable, so that callback does not act while SystemUI handles the
                        // proposal.
                        pendingField.setBoolean(controllerInstance, false);
                        ((Handler) handlerField.get(controllerInstance))
                                .removeCallbacks((Runnable) cancelField.get(controllerInstance));
                        // Runs the original with visible false, so the controller does not show
                        // its own button while SystemUI holds the proposal.
                        Object result = chain.proceed(new Object[]{Boolean.FALSE, Boolean.TRUE});
                        try {
                            proposal.publish(true);
                        } catch (RuntimeException publishFailed) {
                            // If publishing throws, the button is restored at once and the
                            // proposal is discarded.
                            proposal.restore();
                            return result;
                        }
                        // Without an accept (code 1) within 1000 ms the button comes back. A
                        // commit or restore has already cleared active, so this check then does
                        // nothing.
                        main.postDelayed(() -> {
                            if (active == proposal && !proposal.accepted) proposal.restore();
                        }, 1_000L);
                        return result;
                    });
            // Withdraw the proposal when its controller is destroyed.
            module.hook(controller.getDeclaredMethod("onDestroy"))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        // Withdraws the proposal without restoring the button, since its owner is
                        // being destroyed.
                        if (active != null && active.owner == chain.getThisObject()) {
                            Proposal previous = active;
                            active = null;
                            previous.publish(false);
                        }
                        return chain.proceed();
                    });
            // Deoptimize the other controller methods so inlined calls reach the hooks.
            for (Method method : controller.getDeclaredMethods()) {
                // The hooked state method is skipped; every other declared method is deoptimized.
                if (method.equals(state)) continue;
                module.deoptimize(method);
            }
            // Nested and lambda classes are tried one by one; a missing one is logged and does not
            // abort the install.
            String[] callbacks = {
                    "$TaskStackListenerImpl",
                    "$$ExternalSyntheticLambda0",
                    "$TaskStackListenerImpl$$ExternalSyntheticLambda0"
            };
            for (String callback : callbacks) {
                try {
                    for (Method method : Class.forName(
                            controller.getName() + callback, false, classLoader)
                            .getDeclaredMethods())
                        module.deoptimize(method);
                } catch (Throwable deoptimizeUnavailable) {
                    log.accept("LAUNCHER_ROTATION_DEOPT_UNAVAILABLE " + callback
                            + " " + deoptimizeUnavailable);
                }
            }
            hookStatus = "Launcher旋转Hook已安装";
            log.accept("LAUNCHER_ROTATION_READY");
        } catch (Throwable failure) {
            hookStatus = "Launcher安装失败: " + failure.getClass().getSimpleName();
            log.accept("LAUNCHER_ROTATION_UNAVAILABLE " + failure);
        }
    }

    /**
     * Binder handed to SystemUI, taking codes 1 (accept), 2 (commit) and 3 (reject and restore).
     */
    private static final class Proposal extends Binder {
        final Context context;
        final Object owner;
        final Object button;
        final View view;
        final Method hide;
        final Method state;
        final Field target;
        final int rotation;
        final int systemUiUid;
        boolean accepted;

        Proposal(Context context, Object owner, Object button, View view,
                Method hide, Method state, Field target) throws Exception {
            this.context = context;
            this.owner = owner;
            this.button = button;
            this.view = view;
            this.hide = hide;
            this.state = state;
            this.target = target;
            // Snapshot of the controller's last suggested rotation, compared again at commit time.
            rotation = target.getInt(owner);
            // A failed lookup throws out of the constructor before active is assigned in the hook.
            systemUiUid = context.getPackageManager()
                    .getApplicationInfo("com.android.systemui", 0).uid;
        }

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Other callers and codes outside 1 to 3 are refused by returning false, without
            // reading the parcel.
            if (Binder.getCallingUid() != systemUiUid || code < 1 || code > 3) return false;
            data.enforceInterface(CHANNEL);
            // The parcel must hold the CHANNEL token and nothing else, otherwise the call throws
            // here.
            data.enforceNoDataAvail();
            main.post(() -> {
                // Ignores transactions for a proposal that has been replaced, withdrawn or
                // restored.
                if (active != this) return;
                try {
                    if (code == 1) {
                        // Marking accepted stops the 1000 ms timeout from restoring the button.
                        accepted = true;
                        hide.invoke(button);
                    } else if (code == 2) {
                        active = null;
                        // Only commit if the suggested rotation is still current.
                        if (target.getInt(owner) == rotation) view.performClick();
                    } else {
                        restore();
                    }
                } catch (Exception ignored) {
                    // Any reflective failure just drops the proposal.
                    active = null;
                }
            });
            return true;
        }

        /**
         * Only the active proposal restores, so repeated calls do nothing; the button is re-shown
         * through the original method, then SystemUI is told to drop it.
         */
        void restore() {
            if (active != this) return;
            active = null;
            restoring = true;
            try {
                state.invoke(owner, true, false);
            } catch (Exception ignored) {
            } finally {
                restoring = false;
            }
            publish(false);
        }

        /**
         * Broadcasts this binder with the shown flag, sharing identity like connect does.
         */
        void publish(boolean shown) {
            Bundle bundle = new Bundle();
            bundle.putBinder("proposal", this);
            context.sendBroadcast(new Intent(ACTION).setPackage("com.android.systemui")
                    .putExtras(bundle).putExtra("shown", shown), null,
                    BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
        }
    }
}
