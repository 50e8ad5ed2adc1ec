/*
 * Runs inside the SystemUI process and swaps in icons supplied by IconAssets in two places: the
 * small icon of status bar notifications and the app icon on splash screens. onPackageLoaded first
 * hooks Application.attach to capture a Context and connect IconAssets. It then installs the
 * notification hook and the splash hook separately, so one of them failing does not stop the
 * other. Notification views that ask for an icon are remembered through weak references, so a
 * reload from IconAssets can redraw them on the main thread. Setup failures are logged under a
 * short tag instead of being thrown.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.util.TypedValue;
import android.view.View;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class SystemIconModule extends XposedModule {
    private final List<WeakReference<Object>> notificationViews = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean eligible;
    private boolean installed;
    private ClassLoader loader;
    private volatile Context context;
    private Method updateNotificationDrawable;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // Only the SystemUI process, never system_server, is eligible; onPackageLoaded checks this
        // flag before doing anything.
        eligible = !param.isSystemServer() && "com.android.systemui".equals(param.getProcessName());
    }

    @Override
    public synchronized void onPackageLoaded(XposedModuleInterface.PackageLoadedParam param) {
        // The synchronized method and the installed flag together ensure the hooks are installed
        // at most once, even if this callback fires again.
        if (!eligible || installed || !"com.android.systemui".equals(param.getPackageName())) return;
        installed = true;
        loader = param.getDefaultClassLoader();
        try {
            // If attach cannot be hooked, no Context would ever reach IconAssets, so the
            // notification and splash hooks are not installed either.
            hook(Application.class.getDeclaredMethod("attach", Context.class))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                        Object result = chain.proceed();
                        Context current = (Context) chain.getThisObject();
                        // Only the first Application context is kept and used to connect
                        // IconAssets, and the reload callback is registered before connect is
                        // called.
                        if (context == null) {
                            context = current;
                            IconAssets.onReload(this::refreshNotifications);
                            IconAssets.connect(current);
                        }
                        return result;
                    });
        } catch (Exception failure) {
            note("CONNECT_UNAVAILABLE " + failure.getClass().getSimpleName());
            return;
        }
        try {
            notifications();
        } catch (Exception failure) {
            note("NOTIFICATION_UNAVAILABLE " + failure.getClass().getSimpleName());
        }
        try {
            splash();
        } catch (Exception failure) {
            note("SPLASH_UNAVAILABLE " + failure.getClass().getSimpleName());
        }
    }

    private void notifications() throws Exception {
        // Classes are resolved from SystemUI's class loader without being initialized; any missing
        // class, field, constructor or method throws here, and the whole notification feature is
        // reported unavailable.
        Class<?> iconView = Class.forName("com.android.systemui.statusbar.StatusBarIconView", false, loader);
        Class<?> statusIcon = Class.forName("com.android.internal.statusbar.StatusBarIcon", false, loader);
        Field notification = field(iconView, "mNotification");
        Field conversation = field(iconView, "mShowsConversation");
        Field sourceIcon = field(statusIcon, "icon");
        Class<?> wrapperType = Class.forName("com.android.systemui.statusbar.ScalingDrawableWrapper", false, loader);
        Constructor<?> wrapperConstructor = wrapperType.getDeclaredConstructor(Drawable.class, float.class);
        wrapperConstructor.setAccessible(true);
        Method getIcon = iconView.getDeclaredMethod("getIcon", statusIcon);
        // updateDrawable(boolean) is looked up now and kept, so refreshNotifications can make
        // tracked views fetch their icon again.
        updateNotificationDrawable = iconView.getDeclaredMethod("updateDrawable", boolean.class);
        updateNotificationDrawable.setAccessible(true);
        hook(getIcon).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
            Object view = chain.getThisObject();
            StatusBarNotification entry = (StatusBarNotification) notification.get(view);
            boolean conversationIcon = conversation.getBoolean(view);
            // Views without a notification, conversation icons and notifications for another user
            // keep the stock icon.
            if (entry == null || conversationIcon
                    || !entry.getUser().equals(android.os.Process.myUserHandle())) {
                return chain.proceed();
            }
            Icon source = entry.getNotification().getSmallIcon();
            Icon modified = (Icon) sourceIcon.get(chain.getArg(0));
            // The icon is replaced only when the icon being rendered is the notification's own
            // small icon, so any other icon in the same view passes through unchanged.
            if (!sameSource(source, modified)) return chain.proceed();
            Context resolved = ((View) view).getContext();
            Drawable icon = IconAssets.notification(resolved, entry.getPackageName());
            // The view is tracked before the null check, so a view whose package has no
            // replacement icon yet is still refreshed on a later reload.
            track(view);
            if (icon == null) return chain.proceed();
            // Looks up SystemUI's status_bar_icon_scale_factor dimension by name; an id of 0 means
            // it does not exist, and the icon is returned unscaled.
            int dimension = resolved.getResources().getIdentifier(
                    "status_bar_icon_scale_factor", "dimen", "com.android.systemui");
            if (dimension == 0) return icon;
            TypedValue value = new TypedValue();
            resolved.getResources().getValue(dimension, value, true);
            float scale = value.getFloat();
            // A factor that is zero or less, or exactly 1, leaves the icon unwrapped; any other
            // factor wraps it in ScalingDrawableWrapper, and if that wrapping fails the bare icon
            // is returned.
            if (scale <= 0f || scale == 1f) return icon;
            try {
                return wrapperConstructor.newInstance(icon, scale);
            } catch (ReflectiveOperationException ignored) {
                return icon;
            }
        });
        note("NOTIFICATION_READY");
    }

    /**
     * Adds a view at most once, comparing by identity, and removes entries whose view has already
     * been garbage-collected during the same scan.
     */
    private void track(Object view) {
        synchronized (notificationViews) {
            Iterator<WeakReference<Object>> iterator = notificationViews.iterator();
            while (iterator.hasNext()) {
                Object existing = iterator.next().get();
                if (existing == null) {
                    iterator.remove();
                } else if (existing == view) {
                    return;
                }
            }
            notificationViews.add(new WeakReference<>(view));
        }
    }

    private void refreshNotifications() {
        // Posts to the main looper because the tracked objects are views. Live views are copied
        // out while holding the lock, so updateDrawable runs without the lock held.
        main.post(() -> {
            List<Object> visible = new ArrayList<>();
            synchronized (notificationViews) {
                Iterator<WeakReference<Object>> iterator = notificationViews.iterator();
                while (iterator.hasNext()) {
                    Object existing = iterator.next().get();
                    if (existing == null) {
                        iterator.remove();
                    } else {
                        visible.add(existing);
                    }
                }
            }
            for (Object view : visible) {
                // A failure on one view is ignored so the remaining views are still refreshed.
                try {
                    updateNotificationDrawable.invoke(view, true);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Hooks the splash view builder of the shell's starting surface. All fields are resolved up
     * front, so a missing one makes the whole splash feature unavailable instead of failing inside
     * the hook.
     */
    private void splash() throws Exception {
        Class<?> builder = Class.forName("com.android.wm.shell.startingsurface.SplashscreenContentDrawer$SplashViewBuilder", false, loader);
        Class<?> drawer = Class.forName("com.android.wm.shell.startingsurface.SplashscreenContentDrawer", false, loader);
        Class<?> attributes = Class.forName("com.android.wm.shell.startingsurface.SplashscreenContentDrawer$SplashScreenWindowAttrs", false, loader);
        Field activity = field(builder, "mActivityInfo");
        Field owner = field(builder, "this$0");
        Field drawerAttributes = field(drawer, "mTmpAttrs");
        Field icon = field(attributes, "mSplashScreenIcon");
        Field background = field(attributes, "mIconBgColor");
        Field suggestType = field(builder, "mSuggestType");
        hook(builder.getDeclaredMethod("build")).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
            ActivityInfo info = (ActivityInfo) activity.get(chain.getThisObject());
            // Reads the volatile context once, so the null check and the later use see the same
            // value.
            Context current = context;
            int type = suggestType.getInt(chain.getThisObject());
            // The stock splash is kept until a Context has been captured, when activity or
            // application info is missing, for suggest types 3 and 4, and for apps of another
            // user.
            if (current == null || info == null || info.applicationInfo == null
                    || type == 3 || type == 4
                    || !UserHandle.getUserHandleForUid(info.applicationInfo.uid)
                    .equals(android.os.Process.myUserHandle())) {
                return chain.proceed();
            }
            Drawable colored = IconAssets.colored(current, info.packageName);
            if (colored == null) return chain.proceed();
            // Swap the icon attributes only while the splash view is built, then restore them.
            Object starting = drawerAttributes.get(owner.get(chain.getThisObject()));
            Object originalIcon = icon.get(starting);
            int originalBackground = background.getInt(starting);
            try {
                icon.set(starting, colored);
                background.setInt(starting, 0);
                return chain.proceed();
            } finally {
                icon.set(starting, originalIcon);
                background.setInt(starting, originalBackground);
            }
        });
        note("SPLASH_READY");
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Two icons match when they are the same object, or when both are resource icons with the same
     * id and package; any other pair, such as two separate bitmap icons, counts as different.
     */
    private static boolean sameSource(Icon left, Icon right) {
        if (left == null || right == null) return false;
        if (left == right) return true;
        return left.getType() == Icon.TYPE_RESOURCE
                && right.getType() == Icon.TYPE_RESOURCE
                && left.getResId() == right.getResId()
                && Objects.equals(left.getResPackage(), right.getResPackage());
    }

    /**
     * Errors from logging are swallowed so that a failed log call never escapes a hook or the
     * install path.
     */
    private void note(String message) {
        try {
            log(android.util.Log.INFO, "NcSystemIcons", message);
        } catch (Throwable ignored) {
        }
    }
}
