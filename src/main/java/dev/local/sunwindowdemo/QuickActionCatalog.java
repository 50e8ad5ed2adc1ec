/*
 * Fixed list of quick actions, each with an id, a display label and an icon resource, plus helpers
 * that map stored keys of the form "quick:" plus id back to actions and build list entries with
 * loaded icons. Lookup is a linear scan in list order, so the first action with a matching id
 * wins.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

final class QuickActionCatalog {
    static final String PREFIX = "quick:";
    static final List<Action> ACTIONS =
            List.of(
                    new Action("dnd", "免打扰", R.drawable.ic_game_do_not_disturb_on),
                    new Action("wifi", "Wi-Fi", R.drawable.ic_game_wifi),
                    new Action("rotation", "旋转锁定", R.drawable.ic_game_screen_rotation),
                    new Action("mute", "静音", R.drawable.ic_game_volume_off),
                    new Action("screenshot", "截屏", R.drawable.ic_game_screenshot),
                    new Action("record", "录屏", R.drawable.ic_game_screen_record),
                    new Action("flashlight", "手电筒", R.drawable.ic_qs_flashlight),
                    new Action("airplane", "飞行模式", R.drawable.ic_qs_airplane),
                    new Action("current", "应用小窗", R.drawable.ic_qs_current_window),
                    new Action("autobrightness", "自动亮度", R.drawable.ic_game_brightness_6),
                    new Action("batterysaver", "省电模式", R.drawable.ic_qs_battery_saver),
                    new Action("darkmode", "深色模式", R.drawable.ic_qs_dark_mode));

    private QuickActionCatalog() {}

    static Action find(String id) {
        for (var action : ACTIONS) {
            if (action.id().equals(id)) {
                return action;
            }
        }
        return null;
    }

    static Action fromKey(String key) {
        // A null key, a key without the prefix, or an unknown id all yield null: "quick:wifi"
        // gives the wifi action, while "wifi" gives null.
        return key == null || !key.startsWith(PREFIX) ? null : find(key.substring(PREFIX.length()));
    }

    static boolean validKey(String key) {
        return fromKey(key) != null;
    }

    static String key(String id) {
        // The id is not checked, so validKey(key("x")) is false for an unknown id.
        return PREFIX + id;
    }

    static Drawable icon(Context context, Action action) {
        try {
            // Icon resources belong to the module package, so outside it the drawable is loaded
            // through a package context; any failure, such as the package being absent, gives a
            // null icon.
            final var source =
                    "dev.nativecomplements.module".equals(context.getPackageName())
                            ? context
                            : context.createPackageContext("dev.nativecomplements.module", 0);
            return source.getDrawable(action.icon());
        } catch (Exception error) {
            return null;
        }
    }

    static AppList.QuickEntry entry(Context context, Action action) {
        return new AppList.QuickEntry(action.id(), action.label(), icon(context, action));
    }

    static List<AppList.QuickEntry> entries(Context context) {
        // Entries follow ACTIONS order, and any entry may carry a null icon.
        return ACTIONS.stream().map(action -> entry(context, action)).toList();
    }

    record Action(String id, String label, int icon) {}
}
