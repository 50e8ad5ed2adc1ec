package dev.local.sunwindowdemo;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * One entry of the fan and the shortcut panel: an app, keyed by its package name, or a quick
 * action, keyed by QuickActionCatalog.key(id), e.g. "quick:wifi".
 */
final class ShortcutTarget {
    /** The app's package; null for a quick action. */
    final String pkg;
    final String label;
    /** May be null, in which case FanView draws dots. */
    final Drawable icon;
    /** The app's AppCatalog section; null for a quick action. */
    final String section;
    final boolean quick;
    /** The quick action id handed to WindowQuickHost; null for an app. */
    final String action;

    private ShortcutTarget(String pkg, String label, Drawable icon, String section, boolean quick,
            String action) {
        this.pkg = pkg;
        this.label = label;
        this.icon = icon;
        this.section = section;
        this.quick = quick;
        this.action = action;
    }

    String key() {
        return quick ? QuickActionCatalog.key(action) : pkg;
    }

    static ShortcutTarget app(Context context, AppCatalog.App app) {
        return new ShortcutTarget(app.pkg, app.label, app.icon, app.section, false, null);
    }

    /**
     * A quick key resolves through QuickActionCatalog, a package key through apps. Returns null
     * when the key resolves to neither.
     */
    static ShortcutTarget fromKey(Context context, String key, List<AppCatalog.App> apps) {
        QuickActionCatalog.Action action = QuickActionCatalog.fromKey(key);
        if (action != null) {
            return new ShortcutTarget(null, action.label(), QuickActionCatalog.icon(context, action),
                    null, true, action.id());
        }
        if (!Rules.validPackage(key)) return null;
        for (AppCatalog.App app : apps) if (app.pkg.equals(key)) return app(context, app);
        return null;
    }

    static boolean validKey(String key) {
        return Rules.validPackage(key) || QuickActionCatalog.validKey(key);
    }
}
