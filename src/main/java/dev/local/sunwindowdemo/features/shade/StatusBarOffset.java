/*
 * Shifts the status bar contents inside SystemUI up or down by a dp offset that another package
 * stores behind a content provider. install uses Xposed hooks to record each status bar view as it
 * is constructed and to reapply the offset after every height update. connect reads the stored
 * offset once and then again on each matching broadcast. set clamps the value and posts applyNow
 * to the main thread, where every live recorded view is translated. The static bars list, offset
 * and cached resource id are shared by all these paths.
 */
package dev.local.sunwindowdemo.features.shade;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class StatusBarOffset {
    private static final String AUTHORITY = "dev.nativecomplements.module.shade";
    private static final String SENDER = "dev.nativecomplements.module";
    private static final String ACTION = SENDER + ".SHADE_CHANGED";
    /**
     * Offset limits in dp; set clamps every incoming value into this range.
     */
    private static final int MINIMUM_DP = -32;
    private static final int MAXIMUM_DP = 32;
    /**
     * Views are held weakly so recorded bars do not outlive SystemUI's own use of them; dead
     * entries are pruned while iterating.
     */
    private static final List<WeakReference<View>> bars = new ArrayList<>();
    private static final List<XposedInterface.HookHandle> hooks = new ArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because set writes it and applyNow reads it from posted runnables.
     */
    private static volatile int offsetDp;
    /**
     * -1 means not yet looked up; 0 is what getIdentifier returns when the id is not found, and
     * content then falls back to the bar itself.
     */
    private static volatile int contentId = -1;
    private static boolean installed;
    private static boolean connected;
    private static Consumer<String> logger = value -> { };

    private StatusBarOffset() {
    }

    /**
     * Synchronized and guarded by installed, so hooks are added at most once; a failed attempt
     * resets the flag, which lets a later call retry.
     */
    public static synchronized void install(XposedModule module, ClassLoader classLoader,
            Consumer<String> log) {
        if (installed) return;
        installed = true;
        logger = log;
        try {
            Class<?> bar = Class.forName("com.android.systemui.statusbar.phone.PhoneStatusBarView",
                    false, classLoader);
            for (Constructor<?> constructor : bar.getDeclaredConstructors()) {
                XposedInterface.HookHandle handle = module.hook(constructor)
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> {
                            Object result = chain.proceed();
                            remember((View) chain.getThisObject());
                            return result;
                        });
                hooks.add(handle);
            }
            // getDeclaredMethod throws when the method is absent, which sends the whole install to
            // the rollback below.
            Method height = bar.getDeclaredMethod("updateStatusBarHeight");
            hooks.add(module.hook(height)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        applyNow();
                        return result;
                    }));
            // The keyguard bar is optional: a missing class is only logged and the phone bar hooks
            // stay in place.
            try {
                for (Constructor<?> constructor : Class.forName(
                        "com.android.systemui.statusbar.phone.KeyguardStatusBarView",
                        false, classLoader).getDeclaredConstructors()) {
                    hooks.add(module.hook(constructor)
                            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                            .intercept(chain -> {
                                Object result = chain.proceed();
                                remember((View) chain.getThisObject());
                                return result;
                            }));
                }
            } catch (ClassNotFoundException ignored) {
                note("STATUS_BAR_KEYGUARD_ABSENT");
            }
            note("STATUS_BAR_OFFSET_READY");
        } catch (Throwable error) {
            // Rollback removes every hook added so far, so a partial install never stays active.
            installed = false;
            for (var hook : hooks) {
                try {
                    hook.unhook();
                } catch (Throwable ignored) {
                }
            }
            hooks.clear();
            note("STATUS_BAR_OFFSET_UNAVAILABLE " + error);
        }
    }

    public static void connect(Application application) {
        // Set before registration is attempted, so even after a failure later calls return at
        // once.
        if (connected) return;
        connected = true;
        try {
            // The receiver runs on the main handler, and a broadcast with this action is acted on
            // only if its sender's uid matches the uid of the SENDER package.
            application.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!ACTION.equals(intent.getAction())) return;
                    try {
                        int owner = application.getPackageManager()
                                .getApplicationInfo(SENDER, 0).uid;
                        if (getSentFromUid() == owner) load(application);
                    } catch (Exception ignored) {
                        // A missing SENDER package surfaces as an exception here and is logged as
                        // a rejection.
                        note("STATUS_BAR_SENDER_REJECTED");
                    }
                }
            }, new IntentFilter(ACTION), null, main, Context.RECEIVER_EXPORTED);
            // Initial read, so the stored offset applies before any broadcast arrives.
            load(application);
        } catch (Exception why) {
            note("STATUS_BAR_CONNECT_FAILED " + why.getClass().getSimpleName());
        }
    }

    private static void load(Context context) {
        try {
            Bundle state = context.getContentResolver().call(Uri.parse("content://" + AUTHORITY),
                    "read", null, null);
            // A null bundle leaves the current offset; a bundle without the key resets it to 0.
            if (state != null) set(state.getInt("statusBarOffset", 0));
        } catch (Exception why) {
            note("STATUS_BAR_SETTINGS_FAILED " + why.getClass().getSimpleName());
        }
    }

    private static void set(int value) {
        // Example: 50 becomes 32 and -40 becomes -32.
        offsetDp = Math.max(MINIMUM_DP, Math.min(MAXIMUM_DP, value));
        main.post(StatusBarOffset::applyNow);
    }

    private static void remember(View bar) {
        // One pass both prunes collected views and stops on an identity match, so a view is
        // recorded at most once.
        for (var iterator = bars.iterator(); iterator.hasNext(); ) {
            View known = iterator.next().get();
            if (known == null) iterator.remove();
            else if (known == bar) return;
        }
        bars.add(new WeakReference<>(bar));
        main.post(StatusBarOffset::applyNow);
    }

    private static void applyNow() {
        float density;
        // Read once so every bar in this pass gets the same offset even if set runs meanwhile.
        int current = offsetDp;
        for (var iterator = bars.iterator(); iterator.hasNext(); ) {
            View bar = iterator.next().get();
            if (bar == null) {
                iterator.remove();
                continue;
            }
            try {
                density = bar.getResources().getDisplayMetrics().density;
                // dp to pixels: an offset of 8 at density 2.75 gives a translation of 22 px.
                content(bar).setTranslationY(current * density);
            } catch (RuntimeException failure) {
                note("STATUS_BAR_OFFSET_FAILED " + failure.getClass().getSimpleName());
            }
        }
    }

    private static View content(View bar) {
        // Keyguard bars move as a whole; other bars move only their status_bar_contents child when
        // it exists.
        if (bar.getClass().getName().endsWith("KeyguardStatusBarView")) return bar;
        if (contentId == -1) {
            contentId = bar.getResources().getIdentifier(
                    "status_bar_contents", "id", "com.android.systemui");
        }
        View child = contentId == 0 ? null : bar.findViewById(contentId);
        return child == null ? bar : child;
    }

    private static void note(String value) {
        try {
            // Logger exceptions are swallowed so logging can never break a hooked SystemUI call.
            logger.accept(value);
        } catch (Throwable ignored) {
        }
    }
}
