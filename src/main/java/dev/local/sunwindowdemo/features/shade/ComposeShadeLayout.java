package dev.local.sunwindowdemo.features.shade;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * The Compose shade does not ask the split-shade controller on every layout; it reads the wide
 * (two-column) flag that SystemUI stores in its shade repository. This hooks that setter so the
 * stored value is true while forceSplit answers true, and refresh pushes the value again when the
 * setting changes without a configuration change. SystemUI builds without that repository have no
 * Compose shade and install nothing; a repository without a known setter throws, so LandscapeShade
 * rolls the whole feature back rather than splitting only half of the shade.
 */
public final class ComposeShadeLayout {
    private static final String REPOSITORY = "com.android.systemui.shade.data.repository.ShadeRepositoryImpl";
    private static final String[] SETTERS = {"setShadeLayoutWide", "setLegacyUseSplitShade"};
    /**
     * Each repository seen with the value SystemUI itself last stored, so forcing can be undone.
     */
    private static final List<Tracked> repositories = new ArrayList<>();
    /**
     * Set by refresh for its own setter calls, which are judged against the configuration it was
     * given rather than the application's current resources.
     */
    private static final ThreadLocal<Boolean> refreshing = new ThreadLocal<>();
    private static Predicate<Resources> forceSplit = ignored -> false;
    private static Method setter;

    private ComposeShadeLayout() {
    }

    public static synchronized void install(XposedModule module, ClassLoader loader, List<XposedInterface.HookHandle> handles, Predicate<Resources> force) throws Exception {
        Class<?> repository;
        try {
            repository = Class.forName(REPOSITORY, false, loader);
        } catch (ClassNotFoundException e) {
            return;
        }
        Method found = null;
        for (String name : SETTERS) {
            try {
                found = repository.getDeclaredMethod(name, boolean.class);
                break;
            } catch (NoSuchMethodException ignored) {
            }
        }
        if (found == null || found.getReturnType() != Void.TYPE || Modifier.isStatic(found.getModifiers()))
            throw new NoSuchMethodException("compose shade signatures");
        found.setAccessible(true);
        forceSplit = force;
        handles.add(module.hook(found).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
            boolean natural = (boolean) chain.getArg(0);
            Boolean refreshed = refreshing.get();
            if (refreshed == null) remember(chain.getThisObject(), natural);
            boolean wide = refreshed != null ? refreshed : forced(application());
            if (wide && !natural) return chain.proceed(new Object[]{true});
            return chain.proceed();
        }));
        setter = found;
    }

    /** Stores natural-or-forced again in every repository SystemUI has written to. */
    public static void refresh(Configuration configuration) throws Exception {
        Method method;
        List<Tracked> live = new ArrayList<>();
        synchronized (ComposeShadeLayout.class) {
            method = setter;
            for (Iterator<Tracked> iterator = repositories.iterator(); iterator.hasNext(); ) {
                Tracked tracked = iterator.next();
                if (tracked.repository.get() == null) iterator.remove();
                else live.add(tracked);
            }
        }
        if (method == null || live.isEmpty()) return;
        Context application = application();
        boolean force = application != null && forced(application.createConfigurationContext(configuration));
        refreshing.set(force);
        try {
            for (Tracked tracked : live) {
                Object repository = tracked.repository.get();
                if (repository != null) method.invoke(repository, tracked.natural);
            }
        } finally {
            refreshing.remove();
        }
    }

    private static synchronized void remember(Object repository, boolean natural) {
        for (Iterator<Tracked> iterator = repositories.iterator(); iterator.hasNext(); ) {
            Tracked tracked = iterator.next();
            Object existing = tracked.repository.get();
            if (existing == null) iterator.remove();
            else if (existing == repository) {
                tracked.natural = natural;
                return;
            }
        }
        repositories.add(new Tracked(repository, natural));
    }

    private static boolean forced(Context context) {
        try {
            return context != null && forceSplit.test(context.getResources());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** SystemUI's own application, whose resources follow the display configuration. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getDeclaredMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static final class Tracked {
        final WeakReference<Object> repository;
        volatile boolean natural;

        Tracked(Object repository, boolean natural) {
            this.repository = new WeakReference<>(repository);
            this.natural = natural;
        }
    }
}
