/*
 * Keeps per-package icon settings as one JSON object in the "policies" preference, keyed by
 * package name, plus an "originals" string set that forces color to ORIGINAL when read. parse and
 * from rebuild policies from that JSON, dropping invalid package names, clamping each mode and
 * emptying any invalid image id. save writes one package's entry back, removes the package from
 * originals and calls IconLayerStore.refresh.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class IconPolicy {
  /**
   * The constants share values: FOLLOW and AUTO are 0, MANUAL and UPLOAD are 1, ALGORITHM and
   * UNCHANGED are 2. color is clamped to 0–ORIGINAL (3), while monochrome and notification are
   * clamped to 0–UNCHANGED (2).
   */
  public static final int FOLLOW = 0;

  public static final int AUTO = 0;
  public static final int ALGORITHM = 2;
  public static final int MANUAL = 1;
  public static final int UPLOAD = 1;
  public static final int ORIGINAL = 3;
  public static final int UNCHANGED = 2;

  public int color;
  /** `FOLLOW`, `UPLOAD`, or `UNCHANGED`. */
  public int monochrome;

  /**
   * Defaults to UNCHANGED, while color and monochrome default to 0.
   */
  public int notification = UNCHANGED;
  /**
   * Image fields hold 64-hex asset ids or empty.
   */
  public String background = "";
  public String foreground = "";
  public String monoImage = "";
  public String notificationImage = "";
  public String generatedBackground = "";
  public String generatedForeground = "";
  /** Algorithm-output version. */
  public String generatedVersion = "";

  /**
   * Malformed JSON or more than 10000 keys gives an empty map. A key whose value is not an object
   * still gets a default policy through from(null).
   */
  public static Map<String, IconPolicy> parse(String text) {
    var result = new HashMap<String, IconPolicy>();
    try {
      var object = new JSONObject(text);
      if (object.length() > 10000) return result;
      var keys = object.keys();
      while (keys.hasNext()) {
        var packageName = keys.next();
        if (IconArchive.validPackage(packageName)) {
          result.put(packageName, from(object.optJSONObject(packageName)));
        }
      }
    } catch (Exception ignored) {
    }
    return result;
  }

  private static IconPolicy from(JSONObject object) {
    var result = new IconPolicy();
    if (object == null) return result;
    // Out-of-range values become 0, not the maximum: color 7 or -1 both become 0.
    result.color = range(object.optInt("color"), ORIGINAL);
    result.monochrome = range(object.optInt("monochrome"), UNCHANGED);
    // A missing notification key keeps UNCHANGED, but an out-of-range one becomes 0.
    result.notification = range(object.optInt("notification", UNCHANGED), UNCHANGED);
    result.background = asset(object.optString("background"));
    result.foreground = asset(object.optString("foreground"));
    result.monoImage = asset(object.optString("monoImage"));
    result.notificationImage = asset(object.optString("notificationImage"));
    result.generatedBackground = asset(object.optString("generatedBackground"));
    result.generatedForeground = asset(object.optString("generatedForeground"));
    // The version string is kept as it is, without a check.
    result.generatedVersion = object.optString("generatedVersion");
    return result;
  }

  public static String asset(String value) {
    return value != null && value.matches("[a-f0-9]{64}") ? value : "";
  }

  /**
   * An unknown package gets a fresh default policy. Membership in originals overrides whatever
   * color was saved.
   */
  public static IconPolicy read(Context context, String packageName) {
    var policy = parse(IconLayerStore.prefs(context).getString("policies", "{}"))
        .getOrDefault(packageName, new IconPolicy());
    if (IconLayerStore.prefs(context).getStringSet("originals", Set.of()).contains(packageName)) {
      policy.color = ORIGINAL;
    }
    return policy;
  }

  /**
   * Rewrites the whole policies JSON with this package's entry replaced. Removing the package from
   * originals lets the saved color take effect. apply writes in the background.
   */
  public static synchronized void save(Context context, String packageName, IconPolicy policy) {
    if (!IconArchive.validPackage(packageName)) throw new IllegalArgumentException("package");
    try {
      var root = new JSONObject(IconLayerStore.prefs(context).getString("policies", "{}"));
      var object = new JSONObject();
      object.put("color", range(policy.color, ORIGINAL));
      object.put("monochrome", range(policy.monochrome, UNCHANGED));
      object.put("notification", range(policy.notification, UNCHANGED));
      object.put("background", asset(policy.background));
      object.put("foreground", asset(policy.foreground));
      object.put("monoImage", asset(policy.monoImage));
      object.put("notificationImage", asset(policy.notificationImage));
      object.put("generatedBackground", asset(policy.generatedBackground));
      object.put("generatedForeground", asset(policy.generatedForeground));
      object.put("generatedVersion", policy.generatedVersion);
      root.put(packageName, object);
      var originals = new HashSet<>(
          IconLayerStore.prefs(context).getStringSet("originals", Set.of()));
      originals.remove(packageName);
      IconLayerStore.prefs(context)
          .edit()
          .putString("policies", root.toString())
          .putStringSet("originals", originals)
          .apply();
      IconLayerStore.refresh(context);
    } catch (Exception error) {
      throw new IllegalStateException("保存图标设置失败", error);
    }
  }

  private static int range(int value, int max) {
    return value < 0 || value > max ? 0 : value;
  }
}
