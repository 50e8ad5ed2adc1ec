/*
 * Hooks two SystemUI lambdas on the notification click path so that an eligible tap opens the
 * notification through SystemUiHost instead of the normal activity launch. The run hook checks the
 * tapped entry and pending intent, turns off the launch animation and records the click in a
 * per-thread slot. If startPendingIntent runs on the same thread during that call, its hook
 * compares its own captured entry and intent with the recorded click, hands them to
 * host.openNotification and returns 0 instead of starting the intent. Reflection targets are
 * resolved once in the constructor, and install removes any hooks it has already added if a later
 * step throws.
 */
package dev.local.sunwindowdemo;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.function.Consumer;

final class NotificationWindow {
    /**
     * Holds the click recorded by the run hook only while its chain.proceed call is running; the
     * prior value is restored afterwards, so a nested run on the same thread does not lose an
     * outer click.
     */
    private final ThreadLocal<Click> current = new ThreadLocal<>();
    private final Method run;
    private final Method start;
    private final Field runEntry;
    private final Field runPending;
    private final Field runAnimate;
    private final Field startEntry;
    private final Field startPending;
    private final Field startFill;
    private final Field startDisplay;
    private final Field sbn;

    /**
     * Every class, method and captured field is resolved here, and any lookup failure throws to
     * install, so no hook is installed against classes whose shape does not match.
     */
    private NotificationWindow(ClassLoader classLoader, Consumer<String> log) throws Exception {
        final Class<?> run =
                Class.forName(
                        "com.android.systemui.statusbar.phone"
                                + ".StatusBarNotificationActivityStarter$$ExternalSyntheticLambda7",
                        false,
                        classLoader);
        final Class<?> start =
                Class.forName(
                        "com.android.systemui.statusbar.phone"
                                + ".StatusBarNotificationActivityStarter$$ExternalSyntheticLambda10",
                        false,
                        classLoader);
        final Class<?> entry =
                Class.forName(
                        "com.android.systemui.statusbar.notification.collection.NotificationEntry",
                        false,
                        classLoader);
        this.run = run.getDeclaredMethod("run");
        this.start =
                start.getDeclaredMethod(
                        "startPendingIntent",
                        Class.forName("android.view.RemoteAnimationAdapter", false, classLoader));
        // The start hook returns an int in place of the real result, so these return types must
        // match before any hook is installed.
        if (this.run.getReturnType() != void.class
                || this.start.getReturnType() != int.class) {
            throw new NoSuchMethodException("notification click signatures");
        }
        // Captured values of the two lambdas: run holds the entry, pending intent and animate
        // flag; startPendingIntent holds the entry, pending intent, fill-in intent and a display
        // int.
        runEntry = field(run, "f$1", entry);
        runPending = field(run, "f$3", PendingIntent.class);
        runAnimate = field(run, "f$5", boolean.class);
        startEntry = field(start, "f$5", entry);
        startPending = field(start, "f$3", PendingIntent.class);
        startFill = field(start, "f$4", Intent.class);
        startDisplay = field(start, "f$2", int.class);
        sbn = field(entry, "mSbn", StatusBarNotification.class);
    }

    private static Field field(
            Class<?> owner, String name, Class<?> type) throws Exception {
        final var field = owner.getDeclaredField(name);
        // An exact type and an instance field are required; a mismatch throws
        // NoSuchFieldException, which aborts construction.
        if (field.getType() != type || Modifier.isStatic(field.getModifiers())) {
            throw new NoSuchFieldException(name);
        }
        field.setAccessible(true);
        return field;
    }

    static boolean contentLaunch(Notification notification, PendingIntent pending) {
        // Only the notification's own content intent counts, and only when it starts an activity;
        // group summaries, notifications with a full-screen intent, and the call and alarm
        // categories keep the normal launch. A null notification or pending intent gives false.
        return notification != null
                && pending != null
                && pending.isActivity()
                && pending.equals(notification.contentIntent)
                && (notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0
                && notification.fullScreenIntent == null
                && !Notification.CATEGORY_CALL.equals(notification.category)
                && !Notification.CATEGORY_ALARM.equals(notification.category);
    }

    static boolean backgroundTarget(String notificationPackage, String foreground) {
        // True only when both names are present and differ, so a tap on a notification from the
        // app already in front launches normally.
        return notificationPackage != null
                && foreground != null
                && !notificationPackage.equals(foreground);
    }

    private Click eligible(Object entry, PendingIntent pending) throws Exception {
        // A missing or not-ready host yields no click, which leaves the original path untouched.
        final var host = SystemUiHost.live;
        if (host == null || !host.notificationWindowReady() || entry == null) {
            return null;
        }
        final var notice = (StatusBarNotification) sbn.get(entry);
        // Both the notification and the intent's creator must belong to the current user, the
        // package must not be in the foreground, and the listed module and system packages are
        // excluded.
        if (notice == null
                || !contentLaunch(notice.getNotification(), pending)
                || !android.os.Process.myUserHandle().equals(notice.getUser())
                || !backgroundTarget(
                        notice.getPackageName(), host.notificationForegroundPackage())
                || !android.os.Process.myUserHandle().equals(pending.getCreatorUserHandle())
                || "dev.nativecomplements.module".equals(notice.getPackageName())
                || "com.android.systemui".equals(notice.getPackageName())
                || "android".equals(notice.getPackageName())) {
            return null;
        }
        return new Click(notice, pending);
    }

    static void install(XposedModule module, ClassLoader classLoader, Consumer<String> log) {
        // Collected so that a failure after the first hook can undo the hooks already installed.
        final var hooks = new ArrayList<XposedInterface.HookHandle>();
        try {
            final var window = new NotificationWindow(classLoader, log);
            // Suppress the launch animation for eligible clicks and remember the click for startPendingIntent.
            hooks.add(
                    module.hook(window.run)
                            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                            .intercept(
                                    chain -> {
                                        final var lambda = chain.getThisObject();
                                        // Saved so the slot can be put back after proceed.
                                        final var previous = window.current.get();
                                        Click click = null;
                                        boolean animate = false;
                                        try {
                                            click =
                                                    window.eligible(
                                                            window.runEntry.get(lambda),
                                                            (PendingIntent)
                                                                    window.runPending.get(lambda));
                                            if (click != null) {
                                                // The original animate flag is kept so the lambda is
                                                // left as it was found once the call returns.
                                                animate = window.runAnimate.getBoolean(lambda);
                                                window.runAnimate.setBoolean(lambda, false);
                                                window.current.set(click);
                                            }
                                        } catch (Exception error) {
                                            // Errors are logged by class name only, and the
                                            // original call still proceeds.
                                            log.accept(
                                                    "NOTIFICATION_WINDOW_NATIVE "
                                                            + error.getClass().getSimpleName());
                                        }
                                        try {
                                            return chain.proceed();
                                        } finally {
                                            // Cleanup runs only when this call recorded a click,
                                            // and it runs even if proceed throws.
                                            if (click != null) {
                                                try {
                                                    window.runAnimate.setBoolean(lambda, animate);
                                                } catch (Exception error) {
                                                    log.accept(
                                                            "NOTIFICATION_WINDOW_RESTORE "
                                                                    + error.getClass()
                                                                            .getSimpleName());
                                                } finally {
                                                    if (previous == null) {
                                                        // Removing rather than storing null drops the
                                                        // thread's entry entirely.
                                                        window.current.remove();
                                                    } else {
                                                        window.current.set(previous);
                                                    }
                                                }
                                            }
                                        }
                                    }));
            // Redirect the matching pending-intent start into a window instead of a full launch.
            hooks.add(
                    module.hook(window.start)
                            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                            .intercept(
                                    chain -> {
                                        try {
                                            // A click is present only while a run hook on this
                                            // thread is inside proceed.
                                            final var click = window.current.get();
                                            final var lambda = chain.getThisObject();
                                            final var host = SystemUiHost.live;
                                            // The display int must be 0, and the foreground check
                                            // is repeated at start time. The pending intent and
                                            // notification captured by this lambda must equal the
                                            // recorded click, so an unrelated start on the same
                                            // thread is not redirected.
                                            if (click != null
                                                    && host != null
                                                    && host.notificationWindowReady()
                                                    && window.startDisplay.getInt(lambda) == 0
                                                    && backgroundTarget(
                                                            click.notice.getPackageName(),
                                                            host.notificationForegroundPackage())
                                                    && click.pending.equals(
                                                            window.startPending.get(lambda))
                                                    && click.notice.equals(
                                                            window.sbn.get(
                                                                    window.startEntry.get(
                                                                            lambda)))) {
                                                host.openNotification(
                                                        click.notice,
                                                        click.pending,
                                                        (Intent) window.startFill.get(lambda));
                                                log.accept(
                                                        "NOTIFICATION_WINDOW_REQUEST package="
                                                                + click.notice.getPackageName());
                                                // The real startPendingIntent never runs; 0 is
                                                // returned as its int result.
                                                return 0;
                                            }
                                        } catch (Exception error) {
                                            log.accept(
                                                    "NOTIFICATION_WINDOW_NATIVE "
                                                            + error.getClass().getSimpleName());
                                        }
                                        // Any mismatch or error falls through to the real start.
                                        return chain.proceed();
                                    }));
            // run is deoptimized so that, if startPendingIntent was inlined into it, the call
            // still passes through the hook.
            module.deoptimize(window.run);
            log.accept("NOTIFICATION_WINDOW_READY hooks=" + hooks.size());
        } catch (Throwable error) {
            // Unhooks whatever was installed before the failure; unhook errors are ignored so that
            // every handle gets a try.
            for (final var hook : hooks) {
                try {
                    hook.unhook();
                } catch (Throwable ignored) {
                }
            }
            log.accept(
                    "NOTIFICATION_WINDOW_UNAVAILABLE " + error.getClass().getSimpleName());
        }
    }

    /**
     * Pairs the tapped notification with its pending intent; the start hook compares each
     * component separately rather than the record as a whole.
     */
    private record Click(StatusBarNotification notice, PendingIntent pending) { }
}
