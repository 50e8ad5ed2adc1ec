/*
 * Routes rotation suggestions from two sources to a single SystemUiHost. install hooks the
 * SystemUI rotation button controller so a native show request is handed to the host, while
 * connect registers a receiver for launcher broadcasts that carry a proposal binder. The static
 * fields record which side owns the host suggestion: taking a launcher proposal clears the native
 * owner and taking a native one clears the launcher proposal, so one source replaces the other.
 * The receiver runs on the main looper and the hook acts only on the main thread, so this state is
 * changed from one thread.
 */
package dev.local.sunwindowdemo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import dev.local.sunwindowdemo.features.diagnostics.Diagnostics;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.function.Consumer;

/** SystemUI 与 Launcher 旋转建议的 Hook 安装层。 */
final class RotationSuggestion {
    /**
     * Binder of the launcher proposal the host currently shows; callbacks compare against it by
     * identity, so callbacks for a replaced or withdrawn proposal do nothing.
     */
    private static IBinder launcherProposal;
    /**
     * Controller whose native suggestion the host currently shows; only that controller's hide
     * request withdraws the host suggestion, and accepting a launcher proposal resets it to null.
     */
    private static Object systemUiProposalOwner;
    /**
     * Kept so the death link can be undone when the proposal is cleared.
     */
    private static IBinder.DeathRecipient launcherDeath;
    /** Set while the cancel callback re-runs the native method, so the hook lets it through. */
    private static boolean restoringNative;

    private RotationSuggestion() {
    }

    /**
     * Does nothing harmful with no proposal; it unlinks the death recipient before dropping the
     * binder, so the old binder's death no longer reaches this class.
     */
    private static void clearLauncherProposal() {
        if (launcherProposal != null && launcherDeath != null)
            launcherProposal.unlinkToDeath(launcherDeath, 0);
        launcherProposal = null;
        launcherDeath = null;
    }

    static void connect(Application app) {
        RotationDiagnostics.connect(app);
        Diagnostics.initialize(app, "systemui");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // 按发送方 UID 校验广播来自 Launcher，而不是信任包名。
                    if (getSentFromUid() != app.getPackageManager()
                            .getApplicationInfo("com.google.android.apps.nexuslauncher", 0).uid)
                        return;
                    // A status-only broadcast: it records the launcher's hook state and
                    // republishes rotation settings without touching any proposal.
                    if (intent.hasExtra("hook")) {
                        RotationDiagnostics.update("launcher_hook", intent.getStringExtra("hook"));
                        SystemUiHost host = SystemUiHost.live;
                        if (host != null) host.publishRotationSettings();
                        return;
                    }
                    Bundle extras = intent.getExtras();
                    IBinder proposal = extras == null ? null : extras.getBinder("proposal");
                    if (proposal == null) return;
                    boolean show = intent.getBooleanExtra("shown", false);
                    SystemUiHost host = SystemUiHost.live;
                    RotationDiagnostics.update("request", show
                            ? "Launcher显示请求已命中" : "Launcher撤销请求已命中");
                    if (host == null) {
                        RotationDiagnostics.update("host", "SystemUI宿主未启动");
                        return;
                    }
                    if (!show) {
                        // A withdraw for a proposal that is no longer current is ignored, so it
                        // cannot remove a newer suggestion.
                        if (launcherProposal != proposal) return;
                        clearLauncherProposal();
                        host.rotationSuggestion(null, null);
                        return;
                    }
                    // Accept and cancel both check identity and clear the proposal first, so
                    // whichever runs first reports to the launcher and the other becomes a no-op.
                    Runnable[] callbacks = new Runnable[1];
                    callbacks[0] = () -> {
                        if (launcherProposal == proposal) {
                            clearLauncherProposal();
                            LauncherRotationSuggestion.send(proposal, 2);
                        }
                    };
                    Runnable cancel = () -> {
                        if (launcherProposal == proposal) {
                            clearLauncherProposal();
                            LauncherRotationSuggestion.send(proposal, 3);
                        }
                    };
                    // Replacing a previous launcher proposal unlinks its death recipient without
                    // notifying that proposal.
                    clearLauncherProposal();
                    launcherProposal = proposal;
                    // Death notifications arrive off the main thread, so the cleanup is posted to
                    // the main looper, where the receiver and the hook change this state.
                    IBinder.DeathRecipient death = () -> new Handler(Looper.getMainLooper()).post(() -> {
                        if (launcherProposal == proposal) {
                            launcherProposal = null;
                            launcherDeath = null;
                            SystemUiHost pending = SystemUiHost.live;
                            if (pending != null) pending.rotationSuggestion(null, null);
                        }
                    });
                    proposal.linkToDeath(death, 0);
                    launcherDeath = death;
                    // The death link is in place before the host is asked; if the host declines,
                    // clearing also unlinks it.
                    if (!host.rotationSuggestion(callbacks[0], cancel)) {
                        clearLauncherProposal();
                        return;
                    }
                    // The host now shows the launcher's proposal, so a later native hide from a
                    // controller must not withdraw it.
                    systemUiProposalOwner = null;
                    // If the launcher cannot be told that the suggestion is shown, the host
                    // suggestion is withdrawn again.
                    if (!LauncherRotationSuggestion.send(proposal, 1)) {
                        clearLauncherProposal();
                        host.rotationSuggestion(null, null);
                    }
                } catch (Exception e) {
                    RotationDiagnostics.update("host", "Launcher桥接失败: " + e.getClass().getSimpleName());
                }
            }
        }, new IntentFilter("dev.nativecomplements.module.LAUNCHER_ROTATION"), null,
                new Handler(Looper.getMainLooper()), Context.RECEIVER_EXPORTED);
    }

    static void install(XposedModule module, ClassLoader loader, Consumer<String> log) {
        try {
            // Every member is looked up before hooking, so a missing one ends in the final catch
            // with no hook registered.
            Class<?> controller = Class.forName("com.android.systemui.shared.rotation.RotationButtonController", false, loader);
            var setButtonState = controller.getDeclaredMethod("setRotateSuggestionButtonState", boolean.class, boolean.class);
            Field buttonField = controller.getDeclaredField("mRotationButton");
            Field buttonViewField = buttonField.getType().getDeclaredField("mKeyButtonView");
            Field suggestionField = controller.getDeclaredField("mLastRotationSuggestion");
            Field pendingField = controller.getDeclaredField("mPendingRotationSuggestion");
            Field handlerField = controller.getDeclaredField("mUiHandler");
            Field cancelField = controller.getDeclaredField("mCancelPendingRotationProposal");
            setButtonState.setAccessible(true);
            buttonField.setAccessible(true);
            buttonViewField.setAccessible(true);
            suggestionField.setAccessible(true);
            pendingField.setAccessible(true);
            handlerField.setAccessible(true);
            cancelField.setAccessible(true);
            module.hook(setButtonState).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                if (restoringNative) return chain.proceed();
                SystemUiHost host = SystemUiHost.live;
                RotationDiagnostics.update("request", (Boolean) chain.getArg(0)
                        ? "显示请求已命中" : "原生撤销请求已命中");
                // Without a host, or off the main thread where the shared state lives, the native
                // behaviour runs unchanged.
                if (host == null || Looper.myLooper() != Looper.getMainLooper()) {
                    RotationDiagnostics.update("host", host == null ? "SystemUI宿主未启动" : "请求不在主线程");
                    return chain.proceed();
                }
                // The native hide always proceeds; the host suggestion is withdrawn only when this
                // controller owns it.
                if (!(Boolean) chain.getArg(0)) {
                    if (systemUiProposalOwner == chain.getThisObject()) {
                        systemUiProposalOwner = null;
                        host.rotationSuggestion(null, null);
                    }
                    return chain.proceed();
                }
                Object self = chain.getThisObject();
                Object button = buttonField.get(self);
                View view = button == null ? null : (View) buttonViewField.get(button);
                // The host's accept path replays a click on the native button, so a suggestion
                // whose button has no click listener stays native.
                if (view == null || !view.hasOnClickListeners()) {
                    RotationDiagnostics.update("host", view == null ? "原生按钮为空" : "原生按钮尚无点击监听");
                    return chain.proceed();
                }
                int sequence = suggestionField.getInt(self);
                if (!host.rotationSuggestion(() -> {
                    try {
                        // 发送建议到用户确认之间可能已有新建议；旧建议不得借用新按钮点击。
                        if (suggestionField.getInt(self) == sequence) {
                            RotationDiagnostics.update("click", "已调用原生建议动作");
                            view.performClick();
                        }
                    } catch (Exception e) {
                        log.accept("ROTATION_CLICK_FAILED " + e);
                    }
                }, () -> {
                    // Cancel re-runs the native method as a visible suggestion; restoringNative
                    // lets that call pass the hook, so the host does not capture it again.
                    restoringNative = true;
                    try { setButtonState.invoke(self, true, false); }
                    catch (Exception e) { log.accept("ROTATION_RESTORE_FAILED " + e); }
                    finally { restoringNative = false; }
                })) return chain.proceed();
                systemUiProposalOwner = self;
                // 由 SystemUI 宿主接管该建议：清除 Launcher 建议并取消原生挂起的撤销回调。
                clearLauncherProposal();
                pendingField.setBoolean(self, false);
                ((Handler) handlerField.get(self)).removeCallbacks((Runnable) cancelField.get(self));
                // 以隐藏状态继续原生调用，避免原生按钮与宿主建议同时显示。
                return chain.proceed(new Object[]{false, true});
            });
            String[] sensitive = {"com.android.systemui.navigationbar.views.NavigationBar",
                    "com.android.systemui.navigationbar.views.NavigationBar$3",
                    "com.android.systemui.shared.rotation.RotationButtonController",
                    "com.android.systemui.shared.rotation.RotationButtonController$$ExternalSyntheticLambda0",
                    "com.android.systemui.shared.rotation.RotationButtonController$TaskStackListenerImpl$$ExternalSyntheticLambda0"};
            // Deoptimizing these methods makes them run interpreted, so compiled callers that
            // inlined the hooked method still go through the hook; a class that fails is logged
            // and skipped without stopping the install.
            for (String name : sensitive) {
                try {
                    for (Method method : Class.forName(name, false, loader).getDeclaredMethods())
                        if (Set.of("onHomeRotationEnabled", "disable", "onRecentsAnimationStateChanged",
                                "onRotationProposal", "onViewAttached", "run", "onRotationWatcherChanged",
                                "showAndLogRotationSuggestion").contains(method.getName()))
                            log.accept("ROTATION_DEOPT method=" + name + "#" + method.getName()
                                    + " result=" + module.deoptimize(method));
                } catch (Throwable e) { log.accept("ROTATION_DEOPT_UNAVAILABLE " + name + " " + e); }
            }
            RotationDiagnostics.update("hook", "SystemUI旋转Hook已安装");
            log.accept("ROTATION_SUGGESTION_READY");
        } catch (Throwable e) {
            RotationDiagnostics.update("hook", "安装失败: " + e.getClass().getSimpleName());
            log.accept("ROTATION_SUGGESTION_UNAVAILABLE " + e);
        }
    }
}
