package dev.local.sunwindowdemo;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import dev.local.sunwindowdemo.features.barrage.BarrageStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SystemUI half of the barrage feature: a notification from a watched app becomes one line of text
 * that crosses the screen over the foreground app, and is stored in the app's barrage history.
 * Settings come from the barrage provider. Everything except the provider calls runs on the main
 * looper.
 */
final class BarrageHost {
    private static final Uri CONTENT = Uri.parse("content://" + BarrageStore.AUTHORITY);
    private static final String MODULE = "dev.nativecomplements.module";
    private static final int LANES = 3;

    private final Context context;
    private final Context windowContext;
    private final WindowManager wm;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable retry = this::loadSettings;
    /**
     * Last text per notification key, so an update that repeats the same text is not shown again.
     */
    private final Map<String, String> seen = new LinkedHashMap<>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 64;
        }
    };
    private final Map<String, TextView> lines = new HashMap<>();
    private FrameLayout overlay;
    private boolean enabled, suspended, registered, closed;
    private Set<String> apps = Set.of();
    private String foreground = "";
    private int lane;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ignored, Intent intent) {
            // Only the module app itself may announce changed settings.
            try {
                if (getSentFromUid() != context.getPackageManager()
                        .getApplicationInfo(MODULE, 0).uid) return;
            } catch (PackageManager.NameNotFoundException missing) {
                return;
            }
            loadSettings();
        }
    };

    BarrageHost(Context context) {
        this.context = context.getApplicationContext();
        Context display = this.context.createDisplayContext(this.context
                .getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY));
        windowContext = display.createWindowContext(
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        wm = windowContext.getSystemService(WindowManager.class);
        this.context.registerReceiver(receiver, new IntentFilter(BarrageStore.CHANGED), null, main,
                Context.RECEIVER_EXPORTED);
        registered = true;
        loadSettings();
    }

    /**
     * Reads enabled and apps on the worker; a failure turns the overlay off and retries in 3 s.
     */
    private void loadSettings() {
        if (closed) return;
        main.removeCallbacks(retry);
        worker.execute(() -> {
            try {
                Bundle next = context.getContentResolver().call(CONTENT, "read", null, null);
                if (next == null) throw new IllegalStateException("empty barrage settings");
                List<String> watched = next.getStringArrayList("apps");
                main.post(() -> {
                    if (closed) return;
                    enabled = next.getBoolean("enabled");
                    apps = watched == null ? Set.of() : new HashSet<>(watched);
                    if (!enabled) clear();
                });
            } catch (Exception failure) {
                Log.w("NativeComplements", "BARRAGE_SETTINGS_FAILED", failure);
                main.post(() -> {
                    if (closed) return;
                    enabled = false;
                    clear();
                    main.postDelayed(retry, 3000);
                });
            }
        });
    }

    void notification(NotificationListenerService source, StatusBarNotification sbn) {
        if (closed || !enabled || sbn == null || !apps.contains(sbn.getPackageName())) return;
        Notification notification = sbn.getNotification();
        // Group summaries repeat their children, and ongoing ones are status, not messages.
        if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0 || sbn.isOngoing()) return;
        String title = plain(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        String text = plain(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (title.isEmpty() && text.isEmpty()) return;
        String line = title.isEmpty() ? text : text.isEmpty() ? title : title + "：" + text;
        if (line.equals(seen.get(sbn.getKey()))) return;
        seen.put(sbn.getKey(), line);
        save(sbn.getPackageName(), sbn.getPostTime(), title, text);
        // A notification of the app already in front is not laid over it.
        if (!suspended && !sbn.getPackageName().equals(foreground)) show(sbn.getKey(), line);
    }

    void notificationRemoved(String key) {
        seen.remove(key);
        TextView view = lines.get(key);
        if (view != null) remove(key, view);
    }

    /**
     * Suspending removes every line on screen at once.
     */
    void environment(String foregroundPackage, boolean suspended) {
        foreground = foregroundPackage == null ? "" : foregroundPackage;
        this.suspended = suspended;
        if (suspended) clear();
    }

    /**
     * Lines pause while another SystemUI window or one of this module's own windows has focus,
     * while the keyboard is up, and while the app panel or the opening overlay is shown.
     */
    static boolean shouldSuspend(boolean systemFocus, String overlayTitle, boolean keyboard,
                                 boolean panelShown, boolean openWaitShown) {
        return systemFocus || keyboard || panelShown || openWaitShown
                || overlayTitle != null && overlayTitle.startsWith("NativeComplements");
    }

    void close() {
        if (closed) return;
        closed = true;
        main.removeCallbacks(retry);
        clear();
        if (registered) {
            registered = false;
            try { context.unregisterReceiver(receiver); }
            catch (RuntimeException ignored) {}
        }
        worker.shutdown();
    }

    private void save(String packageName, long time, String title, String text) {
        String app = label(packageName);
        worker.execute(() -> {
            try {
                Bundle entry = new Bundle();
                entry.putString("package", packageName);
                entry.putLong("time", time);
                entry.putString("app", app);
                entry.putString("source", title);
                entry.putString("text", text);
                context.getContentResolver().call(CONTENT, "addHistory", null, entry);
            } catch (Exception failure) {
                Log.w("NativeComplements", "BARRAGE_HISTORY_FAILED", failure);
            }
        });
    }

    private String label(String packageName) {
        try {
            PackageManager packages = context.getPackageManager();
            return String.valueOf(packages.getApplicationLabel(
                    packages.getApplicationInfo(packageName, 0)));
        } catch (PackageManager.NameNotFoundException missing) {
            return "";
        }
    }

    /**
     * Starts one line at the right edge in the next of three lanes below the status bar and moves
     * it left at 120 dp per second until it has left the screen.
     */
    private void show(String key, String line) {
        try {
            if (overlay == null) {
                int top = wm.getCurrentWindowMetrics().getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()).top;
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, LANES * dp(34),
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.y = top + dp(8);
                params.setFitInsetsTypes(0);
                params.windowAnimations = 0;
                params.setTitle("NativeComplements-barrage");
                SystemUiHost.trust(params);
                FrameLayout created = new FrameLayout(windowContext);
                wm.addView(created, params);
                overlay = created;
            }
            TextView previous = lines.get(key);
            if (previous != null) remove(key, previous);
            TextView view = new TextView(windowContext);
            view.setText(line);
            view.setSingleLine(true);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            view.setTextColor(Color.WHITE);
            view.setShadowLayer(dp(3), 0, dp(1), 0xcc000000);
            int width = wm.getCurrentWindowMetrics().getBounds().width();
            float textWidth = view.getPaint().measureText(line);
            FrameLayout.LayoutParams position = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, dp(34), Gravity.TOP | Gravity.LEFT);
            position.topMargin = lane * dp(34);
            lane = (lane + 1) % LANES;
            view.setTranslationX(width);
            overlay.addView(view, position);
            lines.put(key, view);
            view.animate().translationX(-textWidth)
                    .setDuration((long) ((width + textWidth) * 1000 / dp(120)))
                    .setInterpolator(new LinearInterpolator())
                    .withEndAction(() -> remove(key, view));
        } catch (RuntimeException failure) {
            Log.w("NativeComplements", "BARRAGE_SHOW_FAILED", failure);
            clear();
        }
    }

    /**
     * The overlay window goes away with its last line.
     */
    private void remove(String key, TextView view) {
        view.animate().cancel();
        if (lines.get(key) == view) lines.remove(key);
        if (overlay == null) return;
        overlay.removeView(view);
        if (overlay.getChildCount() == 0) clear();
    }

    private void clear() {
        for (TextView view : new ArrayList<>(lines.values())) view.animate().cancel();
        lines.clear();
        if (overlay == null) return;
        FrameLayout removed = overlay;
        overlay = null;
        try { wm.removeView(removed); }
        catch (RuntimeException ignored) {}
    }

    private static String plain(CharSequence value) {
        return value == null ? "" : value.toString().replace('\n', ' ').trim();
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
