/*
 * Hosts a set of overlay windows on the default display: two corner hot zones, a fan menu that
 * follows a corner swipe, a full-screen app panel, a top swipe hint and an "opening" wait screen.
 * It also owns the helper hosts for window controls, suggestions, barrage, edge touch and quick
 * actions. Backend status frames enter through receiveFrame, which updates the shared state and
 * then calls refresh and publish. publish broadcasts corner rectangles, handle rectangles and two
 * binders to the launcher package and to System UI, and System UI calls back through dropChannel.
 * start creates the single instance and runs initialize; cleanup undoes each registration, and
 * most state is changed only on the main handler.
 */
package dev.local.sunwindowdemo;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.BroadcastOptions;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import dev.local.sunwindowdemo.features.diagnostics.Diagnostics;
import dev.local.sunwindowdemo.features.edgetouch.EdgeTouchHost;
import dev.local.sunwindowdemo.features.iconlayers.IconAssets;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Single System UI overlay owner for corner UI, panel IME and open-waiting feedback. */
public final class SystemUiHost extends ContextWrapper implements ComponentCallbacks {
/**
 * Window type passed to the window context in overlayContext and to every LayoutParams built by
 * params(), so all overlay windows share it.
 */
static final int OVERLAY_TYPE = 2017;
/**
 * Set in initialize and cleared in cleanup; loadApps drops a finished catalog when this is false.
 */
static volatile boolean connected;
/**
 * Latest corner diagnostic written by touchLog; volatile so readers on other threads see the
 * newest message.
 */
static volatile String lastTouch = "尚未收到角落触摸";
/**
 * The one running host. start returns early while this is set, and cleanup clears it only when it
 * still points at the instance being torn down.
 */
static volatile SystemUiHost live;
/**
 * A single thread, so provider reads and target saves run one at a time in submission order, away
 * from the main thread; cleanup shuts it down.
 */
private final ExecutorService settingsWorker = Executors.newSingleThreadExecutor();
/**
 * Set to true only by the first accepted status frame in receiveFrame. It is volatile because
 * dropChannel reads it on a binder thread.
 */
private volatile boolean backendReady;
/**
 * Accepts only broadcasts whose sender uid matches the module package's uid. A sender that does
 * not share its identity will not match, and a failed package lookup is swallowed, so the
 * broadcast is dropped.
 */
private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
@Override public void onReceive(Context context, Intent intent) {
    try {
        if (getSentFromUid() != getPackageManager()
            .getApplicationInfo("dev.nativecomplements.module", 0).uid) return;
        // FLOAT_CURRENT asks to float the current foreground task after 120 ms instead of
        // reloading settings. The only other action in settingsFilter is the settings-changed one,
        // which re-reads the provider.
        if ("dev.nativecomplements.module.FLOAT_CURRENT".equals(intent.getAction())) {
            main.postDelayed(() -> floatCurrent(0), 120);
            return;
        }
        loadSettings();
    } catch (Exception ignored) {}
}
};
/**
 * Answers a state query from the launcher package or from this app's own uid. publish(true) skips
 * the unchanged-state check, so the current state is rebroadcast even when nothing has changed.
 */
private final BroadcastReceiver queryReceiver = new BroadcastReceiver() {
@Override public void onReceive(Context context, Intent intent) {
    try {
        int sender = getSentFromUid();
        if (sender == getPackageManager()
            .getApplicationInfo("com.google.android.apps.nexuslauncher", 0).uid
            || sender == getApplicationInfo().uid) publish(true);
    } catch (Exception ignored) {}
}
};
/**
 * Asks the backend for status every 750 ms. The first run is posted at the end of initialize, and
 * the loop stops after cleanup because run checks the cleanup flag and cleanup clears the handler
 * queue.
 */
private final Runnable poll = new Runnable() {
@Override public void run() {
    if (cleaned) return;
    Wire.send(SystemUiHost.this, "STATUS");
    main.postDelayed(this, 750);
}
};
/**
 * A single Runnable instance, so prefListener can remove an already queued reload before posting
 * it again; a burst of preference changes collapses into one reload.
 */
private final Runnable reload = this::reloadSettings;
/**
 * The same Binder instance is attached as the "lease" extra to every GUARD_STATE broadcast.
 */
private final Binder lease = new Binder();
private WindowManager wm;
private Config config;
/**
 * Corner hot-zone views. Each is non-null only after its addView succeeded; right is the one added
 * with direct true.
 */
private View left, right;
private FanView fan;
/**
 * Root of the full-screen panel window. While it is non-null, showFan refuses to open and publish
 * reports no corner rectangles.
 */
private View panel;
/**
 * AppList content inside the panel, kept so the catalog can be updated live and back navigation
 * can go to it first.
 */
private View menuContent;
private TextView swipeHint;
private View openWait;
private ImageView openWaitIcon;
/**
 * Token of the wait screen now shown; a later frame with the same token does not rebuild it.
 */
private String openWaitToken;
private String openWaitPackage;
/**
 * Last token the user cancelled. hideOpenWait leaves it in place, so a later frame that still
 * reports that token does not reopen the wait screen.
 */
private String cancelledOpenWaitToken;
/**
 * Incremented by every loadApps call; only the thread started with the newest value may apply its
 * result.
 */
private int catalogGeneration;
private String systemOverlayTitle = "";
private WindowControls controls;
private WindowControls miniControls;
private WindowQuickHost quick;
/**
 * Volatile because blocksEdgeTouch reads it without posting to main, while initialize sets it and
 * cleanup clears it.
 */
private volatile EdgeTouchHost edgeTouch;
private BarrageHost barrage;
private SuggestionHost suggestions;
private boolean immersive;
/**
 * Held in fields so the same callback instance that was registered on attach can be unregistered
 * on detach.
 */
private final OnBackInvokedCallback panelBack = this::backPanel;
private final OnBackInvokedCallback openWaitBack = this::cancelOpenWait;
private final CornerGesture cornerGesture = new CornerGesture();
/**
 * Gesture geometry computed by publish; null turns off corner recognition. cornerInput reads it
 * before posting to main, hence volatile.
 */
private volatile CornerGesture.Area cornerArea;
/**
 * Down time of the gesture the corner UI is following; events carrying any other down time are
 * ignored in cornerUi.
 */
private long cornerUiDown;
/**
 * Task id of the backend's active window while the state is "active", otherwise -1. publish uses
 * it for the hidden task, and the notification and float paths use it to skip that task.
 */
private int activeTask = -1;
/**
 * Last values sent by publish. publish compares against them to skip identical broadcasts; the
 * first call always sends because the null array differs from any computed one.
 */
private int[] published;
private int[] publishedHandles;
private boolean publishedImmersive;
private boolean publishedEnabled;
private int publishedWidth;
private int publishedHeight;
/**
 * Starts at -2 so it differs from the -1 that publish sends when no task is hidden.
 */
private int publishedHidden = -2;
/**
 * Allows one back request in flight. The binder thread claims it with compareAndSet, and the
 * posted main-thread runnable releases it in a finally block.
 */
private final AtomicBoolean backPending = new AtomicBoolean();
/**
 * Binder that System UI calls. Code FIRST_CALL_TRANSACTION+0 requests back with a token, +1 sets
 * the swipe hint stage, +2 probes readiness and +3 reports screenshot UI visibility. Any other
 * code falls through to Binder's default handling.
 */
private final Binder dropChannel = new Binder() {
@Override protected boolean onTransact(int code, Parcel data,
    Parcel reply, int flags) throws RemoteException {
    if (code < IBinder.FIRST_CALL_TRANSACTION
        || code > IBinder.FIRST_CALL_TRANSACTION + 3) return super.onTransact(code, data, reply, flags);
    // Only System UI's uid may call. If the package lookup fails, the transaction is refused
    // instead of letting the exception propagate.
    try {
        if (Binder.getCallingUid() != getPackageManager()
            .getApplicationInfo("com.android.systemui", 0).uid) return false;
    } catch (Exception e) { return false; }
    // Parcel.enforceInterface throws SecurityException when the caller wrote a different
    // descriptor, so only matching clients get past this point.
    data.enforceInterface("dev.nativecomplements.module.backLong.v1");
    // Screenshot visibility is applied on main. Visible hides the fan and the hot zones; hidden
    // calls refresh, which re-adds the hot zones when they are allowed.
    if (code == IBinder.FIRST_CALL_TRANSACTION + 3) {
        boolean visible = data.readBoolean();
        data.enforceNoDataAvail();
        main.post(() -> {
            screenshotVisible = visible;
            updateOverlayPriority();
            if (visible) {
                hideFan();
                removeHot();
            } else refresh();
        });
        return true;
    }
    if (code == IBinder.FIRST_CALL_TRANSACTION + 1) {
        // Accepted selections are 0 to 2; showSwipeHint treats 0 as "remove the hint".
        int selection = data.readInt();
        data.enforceNoDataAvail();
        if (selection < 0 || selection > 2) return false;
        main.post(() -> showSwipeHint(selection));
        return true;
    }
    // Both back and probe carry a pid and a package; only the back code also carries a token.
    int pid = data.readInt();
    String pkg = data.readString();
    String token = code == IBinder.FIRST_CALL_TRANSACTION ? data.readString() : null;
    data.enforceNoDataAvail();
    // Refuses a negative pid, a package that Wire rejects, and the module's or the launcher's own
    // package.
    if (pid < 0 || !Wire.allowedPackage(pkg) || "dev.nativecomplements.module".equals(pkg)
        || "com.google.android.apps.nexuslauncher".equals(pkg)) return false;
    boolean probe = code == IBinder.FIRST_CALL_TRANSACTION + 2;
    if (!probe && !Wire.validToken(token)) return false;
    // Probe only checks that no back is pending. A real back must also claim the pending flag, and
    // the && chain reaches compareAndSet only after every other check passes. Example: two backs
    // arrive together; the first flips the flag false→true and gets true, the second fails
    // compareAndSet and gets false until the posted runnable resets the flag.
    boolean ready = !cleaned && allowed() && backendReady && dropAvailable()
        && !config.blocked().contains(pkg)
        && (probe ? !backPending.get() : backPending.compareAndSet(false, true));
    if (!probe) {
        if (ready) {
            String finalToken = token;
            // Runs on main, where state may have changed since the binder thread checked it, so
            // the checks are repeated. The finally block releases the flag even if Wire.back
            // throws or the checks now fail.
            main.postDelayed(() -> {
                try {
                    if (!cleaned && allowed() && backendReady && dropAvailable())
                        Wire.back(SystemUiHost.this, pkg, pid, finalToken);
                } finally { backPending.set(false); }
            }, 0);
        }
    }
    // Writes the no-exception header before the boolean, in the order a caller reading
    // readException and then readBoolean expects.
    if (reply != null) {
        reply.writeNoException();
        reply.writeBoolean(ready);
    }
    return true;
}
};
/**
 * Latest app catalog, empty until the first loadApps finishes; showPanel refuses to open while it
 * is empty.
 */
private List<AppCatalog.App> all = List.of();

/**
 * Calls LayoutParams.setTrustedOverlay by reflection. Any failure, including the method being
 * absent, becomes IllegalStateException, so start's preflight call fails before any window is
 * created.
 */
static void trust(WindowManager.LayoutParams p) {
try { WindowManager.LayoutParams.class.getDeclaredMethod("setTrustedOverlay").invoke(p); }
catch (Exception e) { throw new IllegalStateException("trusted overlay preflight", e); }
}

/**
 * True once settings have been read from the provider at least once and cleanup has not run.
 */
boolean ready() { return settingsReady && !cleaned; }
private String foreground = "";
private int lastSelection = -1;
private boolean keyboard;
private boolean systemFocus;
private boolean normalOccupied;
private boolean screenshotVisible;
/**
 * Integer.MAX_VALUE means no IME top has been reported; receiveFrame uses the same default when
 * the extra is absent.
 */
private int suggestionImeTop = Integer.MAX_VALUE;
private boolean settingsReady;
private final Handler main = new Handler(Looper.getMainLooper());
/**
 * Removes a pending reload before posting one, so several preference writes in a row produce a
 * single reloadSettings.
 */
private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
(p, key) -> { main.removeCallbacks(reload); main.post(reload); };
/**
 * Backend state string from the last frame; dropAvailable, reloadSettings and
 * notificationWindowReady compare it against fixed names.
 */
private volatile String backendState = "";
private boolean publishedDrop;
private boolean cleaned;
private boolean receiverRegistered;
/**
 * Ignores results unless the sender is the system uid and the protocol extra equals 16. Accepted
 * intents go to Wire and then into the same receiveFrame path that Wire.listen uses.
 */
private final BroadcastReceiver backendReceiver = new BroadcastReceiver() {
@Override public void onReceive(Context context, Intent intent) {
    if (getSentFromUid() != Process.SYSTEM_UID
        || intent.getIntExtra("protocol", 0) != 16) return;
    Wire.acceptBackend(intent);
    receiveFrame(intent);
}
};
/**
 * Screen-off and user-present both drop every transient overlay, then refresh re-adds hot zones
 * only if allowed, and a status request resyncs with the backend.
 */
private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
@Override public void onReceive(Context context, Intent intent) {
    cancelOpenWait();
    hideFan();
    hidePanel();
    removeHot();
    if (controls != null) hideControls();
    refresh();
    Wire.send(SystemUiHost.this, "STATUS");
}
};
private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
@Override public void onReceive(Context context, Intent intent) { loadApps(); }
};
/**
 * Posts to main, so loadApps and its generation counter run only on the main thread, and does
 * nothing after cleanup.
 */
private final Runnable iconsReloaded = () -> main.post(() -> { if (!cleaned) loadApps(); });

/**
 * Private; instances are created only by start.
 */
private SystemUiHost(Context base) { super(base); }

/**
 * A window context for OVERLAY_TYPE on the given display, so windows added through its
 * WindowManager belong to that type.
 */
private static Context overlayContext(Context display) {
    return display.createWindowContext(OVERLAY_TYPE, null);
}

/**
 * Does nothing while a host is live. Runs the reflection preflight, builds a default-display
 * context, then an overlay window context, wrapped in a DayNight theme. If initialize throws,
 * cleanup releases whatever was registered so far and clears live, so a later start can try again.
 */
static void start(Context service) {
    if (live != null) return;
    trust(new WindowManager.LayoutParams());
    Context display = service.createDisplayContext(service.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY));
    Context overlay = overlayContext(display);
    SystemUiHost host = new SystemUiHost(new android.view.ContextThemeWrapper(
        overlay, android.R.style.Theme_DeviceDefault_DayNight));
    live = host;
    try {
        host.initialize();
    } catch (Throwable e) {
        host.cleanup();
        Log.e("NativeComplements", "HOST_START_FAILED", e);
    }
}

/**
 * Calls the settings provider's "read" method on the worker thread and copies the result into the
 * host preferences. settingsReady is then set on main before reloadSettings runs. A null bundle or
 * any exception retries every 3 s until cleanup.
 */
private void loadSettings() {
    settingsWorker.execute(() -> {
        try {
            Bundle response = getContentResolver().call(Uri.parse("content://dev.nativecomplements.module.settings"), "read", null, null);
            if (response == null) throw new IllegalStateException("empty settings");
            ConfigProvider.copy(response, config.prefs);
            main.post(() -> { settingsReady = true; reloadSettings(); });
        } catch (Exception e) {
            Log.e("NativeComplements", "SETTINGS_READ_FAILED", e);
            main.postDelayed(() -> { if (!cleaned) loadSettings(); }, 3000);
        }
    });
}

/**
 * Removes the hint, fan and hot zones so refresh can rebuild them with the new sizes. Disabling
 * also closes the panel and wait screen and, if the backend state is active or recovery, sends
 * RESTORE before hiding controls. An open panel gets the new blur setting.
 */
private void reloadSettings() {
    if (cleaned) return;
    showSwipeHint(0);
    hideFan();
    if (!config.enabled()) {
        cancelOpenWait();
        hidePanel();
    }
    removeHot();
    if (panel instanceof FrameLayout p && p.getChildCount() > 0)
        AppList.blur(p.getChildAt(0), config.menuBlur());
    if (!config.enabled() && controls != null) {
        if ("active".equals(backendState)
            || "recovery".equals(backendState)) Wire.send(this, "RESTORE");
        hideControls();
    }
    refresh();
    Wire.send(this, "STATUS");
}

/**
 * Posted to main because publish reads view and window state; this rebroadcasts the controls'
 * handle rectangles after they change.
 */
void controlsChanged() { main.post(() -> publish(false)); }

/**
 * Passes the event to cornerGesture, counting it as a finger only for a touchscreen event whose
 * first pointer is a finger tool. -1 means not consumed. 2 runs onFirstTarget right here before
 * any UI work, and any non-zero result is posted to cornerUi with the side, coordinates, down time
 * and area captured now. Result 0 is consumed with no UI change.
 */
boolean cornerInput(MotionEvent event, Runnable onFirstTarget) {
    CornerGesture.Area area = cornerArea;
    int result = cornerGesture.event(event.getActionMasked(), event.getX(), event.getY(),
        event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)
            && event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER,
        event.getPointerCount(), 0, event.getDeviceId(), event.getDownTime(),
        event.getEventTime(), area);
    if (result == -1) return false;
    if (result == 2) {
        try {
            onFirstTarget.run();
        } catch (RuntimeException e) {
            cornerGesture.abandon();
            main.post(this::hideFan);
            throw e;
        }
    }
    if (result != 0) {
        boolean right = cornerGesture.right();
        float x = event.getX(), y = event.getY();
        long time = event.getDownTime();
        main.post(() -> cornerUi(result, right, x, y, time, area));
    }
    return true;
}

/**
 * Runs on main. Action 1 starts tracking a new down time and marks the anchor; 2 opens the fan; 2,
 * 3 and 4 move the selection; 4, 5 and 6 close the fan, and only 4 reads the picked target.
 */
private void cornerUi(int action, boolean right, float x, float y, long down,
    CornerGesture.Area area) {
    if (action == 1) {
        cornerUiDown = down;
        hideFan();
    }
    // Events posted by an earlier gesture carry an older down time and are ignored once action 1
    // has recorded the new one.
    if (cornerUiDown != down) return;
    View anchor = right ? this.right : left;
    // The area captured in cornerInput must still equal the current cornerArea. A recompute in
    // publish or a removeHot in the meantime ends the gesture UI and clears the anchor mark.
    if (cleaned || area == null || !area.equals(cornerArea) || !allowed()) {
        hideFan();
        if (anchor instanceof HotspotView h) h.mark(0);
        return;
    }
    if (action == 1 && anchor instanceof HotspotView h)
        h.mark(1);
    if (action == 2 && anchor != null && fan == null) {
        touchLog("斜向滑动达标，接管输入");
        showFan(right, anchor);
    }
    if (fan != null && (action == 2 || action == 3 || action == 4)) {
        int selected = fan.pointer(x, y);
        // Plays a tick only when the selection changes to a valid index, not on every move inside
        // the same slice.
        if (selected != lastSelection) {
            lastSelection = selected;
            if (selected >= 0) fan.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        }
    }
    if (action == 4 || action == 5 || action == 6) {
        String selected = action == 4 && fan != null ? fan.picked() : null;
        hideFan();
        if (anchor instanceof HotspotView h) h.mark(0);
        // An empty picked key opens the full panel; any other key launches that target with
        // draggedOpen true.
        if (selected != null) {
            if (selected.isEmpty()) showPanel(); else launch(selected, true);
        }
    }
}

/**
 * Stage 0, or any state in which a drop is not possible, removes the hint and bumps the revision
 * so pending timeouts do nothing. Every call with stage 1 or 2 re-arms a 10 s timeout tied to its
 * revision. Example: stage 1 at t=0 and stage 2 at t=4 s; the first timeout sees a newer revision
 * and does nothing, and the hint closes at t=14 s.
 */
private void showSwipeHint(int stage) {
    if (stage == 0 || cleaned || !allowed() || !backendReady || !dropAvailable()) {
        if (swipeHint != null) remove(swipeHint);
        swipeHint = null;
        hintStage = 0;
        ++hintRevision;
        return;
    }
    // Haptic feedback only on the change into stage 2, using whichever view is attached.
    if (stage == 2 && hintStage != 2) {
        View host = swipeHint != null ? swipeHint : (left != null ? left : right);
        if (host != null) host.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }
    hintStage = stage;
    int revision = ++hintRevision;
    main.postDelayed(() -> { if (hintRevision == revision) showSwipeHint(0); }, 10_000);
    // With the top hint turned off in settings, the stage and timeout are still tracked but no
    // view is shown.
    if (config.hideTopHint()) {
        if (swipeHint != null) remove(swipeHint);
        swipeHint = null;
        return;
    }
    if (swipeHint == null) {
        swipeHint = new TextView(this);
        swipeHint.setTextColor(Color.WHITE);
        swipeHint.setTextSize(15);
        swipeHint.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams p = params(dp(230), dp(58),
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        p.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        p.y = dp(48);
        p.windowAnimations = 0;
        // If the window cannot be added, the hint view is dropped and this call returns; the next
        // call tries to add it again.
        try { wm.addView(swipeHint, p); }
        catch (RuntimeException ignored) { swipeHint = null; return; }
    }
    android.graphics.drawable.GradientDrawable bg =
        new android.graphics.drawable.GradientDrawable();
    // Background and text are updated on every call, so the same window switches between stage 1
    // and stage 2 appearance.
    bg.setColor(stage == 2 ? 0xf04f6358 : 0xe530343b);
    bg.setCornerRadius(dp(24));
    swipeHint.setBackground(bg);
    swipeHint.setText(stage == 2 ? "松手进入小窗" : "继续长滑进入小窗");
}

private void hideControls() {
    if (controls != null) controls.hide();
    if (miniControls != null) miniControls.hide();
}

/**
 * Idle or recovery always permits a drop; active permits it only while the normal slot is free.
 * Example: state "active" with normalOccupied true gives false.
 */
private boolean dropAvailable() {
    return "idle".equals(backendState)
        || "recovery".equals(backendState)
        || "active".equals(backendState) && !normalOccupied;
}

private int hintStage;
private int hintRevision;

/**
 * Forwards to both hosts on main. Either may be null because initialize tolerates their
 * constructors failing.
 */
void suggestionNotification(android.service.notification.NotificationListenerService owner,
    android.service.notification.StatusBarNotification notification) {
    main.post(() -> {
        if (suggestions != null)
            suggestions.notification(owner, notification);
        if (barrage != null)
            barrage.notification(owner, notification);
    });
}

void suggestionNotificationRemoved(String key) {
    main.post(() -> {
        if (suggestions != null)
            suggestions.notificationRemoved(key);
        if (barrage != null)
            barrage.notificationRemoved(key);
    });
}

/**
 * Without a suggestion host, records a diagnostic and reports that the suggestion was not handled.
 */
boolean rotationSuggestion(Runnable left, Runnable right) {
    if (suggestions == null) {
        RotationDiagnostics.update("host", "建议宿主未初始化");
        return false;
    }
    return suggestions.rotationSuggestion(left, right);
}

void publishRotationSettings() {
    if (suggestions != null) suggestions.publishRotationSettings();
}

boolean blocksEdgeTouch(float rawX, float rawY) {
    return edgeTouch != null && edgeTouch.blocks(rawX, rawY);
}

/**
 * Frames that arrive before initialize created the controls, or after cleanup, are ignored. The
 * first accepted frame marks the backend ready. A missing normalOccupied counts as occupied, so
 * dropAvailable refuses while the state is active.
 */
private void receiveFrame(Intent status) {
    if (cleaned || controls == null) return;
    backendReady = true;
    backendState = status.getStringExtra("state");
    normalOccupied = status.getBooleanExtra("normalOccupied", true);
    updateOpenWait(status);
    // Foreground, IME and system-overlay fields are updated only when the frame carries a
    // foreground extra; other frames keep the previous values.
    if (status.hasExtra("foreground")) {
        foreground = status.getStringExtra("foreground");
        keyboard = status.getBooleanExtra("imeVisible", false);
        systemFocus = status.getBooleanExtra("systemOverlay", false);
        systemOverlayTitle = status.getStringExtra("systemOverlayTitle");
        suggestionImeTop = status.getIntExtra("imeTop", Integer.MAX_VALUE);
        updateOverlayPriority();
        controls.imeTop(suggestionImeTop);
        miniControls.imeTop(suggestionImeTop);
        refresh();
    }
    if (status.hasExtra("immersive"))
        immersive = status.getBooleanExtra("immersive", false);
    // Example: state "active" with taskId 42 gives activeTask 42, while state "idle" gives -1
    // whatever taskId says.
    activeTask = "active".equals(backendState)
        ? status.getIntExtra("taskId", -1) : -1;
    publish(false);
    try {
        // Controls are drawn only while the feature is enabled, the screen is interactive and the
        // keyguard is unlocked; otherwise, or if updating throws, both control sets are hidden.
        if (config.enabled()
            && getSystemService(PowerManager.class).isInteractive()
            && !getSystemService(KeyguardManager.class).isKeyguardLocked()) {
            controls.update(status);
            Intent frame = status.getParcelableExtra("pinnedFrame", Intent.class);
            // The mini controls follow the nested pinnedFrame intent and hide when the frame has
            // none.
            if (frame == null) miniControls.hide(); else miniControls.update(frame);
        } else hideControls();
    } catch (RuntimeException e) {
        hideControls();
        Log.e("NativeComplements", "overlay controls failed", e);
    }
    // Shows a toast for events ending in FAILED and for BLOCKED, with text built from the report
    // extra.
    if (status.getStringExtra("event") != null
        && (status.getStringExtra("event").endsWith("FAILED")
        || "BLOCKED".equals(status.getStringExtra("event")))) {
        Toast.makeText(this, WindowPolicy.failureMessage(
            status.getStringExtra("report")), Toast.LENGTH_SHORT).show();
    }
}

private int touchLogs;

/**
 * Always updates lastTouch, but writes to the log only for the first 50 messages of this host
 * instance.
 */
private void touchLog(String message) {
    SystemUiHost.lastTouch = message;
    if (touchLogs++ < 50) Log.i("CornerLauncher", message);
}

/**
 * Fan, panel and hot-zone placement were computed from the old window metrics, so all of them are
 * dropped and refresh rebuilds the hot zones under the new configuration.
 */
@Override public void onConfigurationChanged(Configuration configuration) {
    cancelOpenWait();
    hideFan();
    hidePanel();
    removeHot();
    refresh();
    Wire.send(this, "STATUS");
}
/**
 * Required by ComponentCallbacks; nothing is released on low memory.
 */
@Override public void onLowMemory() {}

/**
 * Registers the host. The controls need the window manager, and receivers are registered before
 * the first status request and settings read so replies are not lost. Optional hosts that fail
 * stay null.
 */
private void initialize() {
    cleaned = false;
    connected = true;
    live = this;
    Config.hostPreferences = getSharedPreferences("nativecomplements_corner", MODE_PRIVATE);
    config = new Config(this);
    wm = getSystemService(WindowManager.class);
    controls = new WindowControls(this);
    miniControls = new WindowControls(this);
    // A failing suggestion host is only logged; every caller checks it for null.
    try { suggestions = new SuggestionHost(getApplicationContext()); }
    catch (RuntimeException e) { Log.w("NativeComplements", "SUGGESTIONS_HOST_UNAVAILABLE"); }
    edgeTouch = new EdgeTouchHost(getApplicationContext());
    // The first callback closes the panel and fan; the second also floats the current task in
    // quiet mode.
    quick = new WindowQuickHost(this, () -> { hidePanel(); hideFan(); },
        () -> { hidePanel(); hideFan(); floatCurrent(0, true); });
    try { barrage = new BarrageHost(this); }
    catch (RuntimeException e) { Log.w("NativeComplements", "BARRAGE_HOST_UNAVAILABLE", e); }
    Wire.listen(this::receiveFrame);
    // Exported because the results come from the system uid; backendReceiver checks the sender
    // itself.
    registerReceiver(backendReceiver, new IntentFilter("dev.nativecomplements.module.RESULT"), null, main,
        Context.RECEIVER_EXPORTED);
    Wire.send(this, "STATUS");
    config.prefs.registerOnSharedPreferenceChangeListener(prefListener);
    IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    screen.addAction(Intent.ACTION_USER_PRESENT);
    registerReceiver(screenReceiver, screen, RECEIVER_NOT_EXPORTED);
    IntentFilter package_ = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
    package_.addAction(Intent.ACTION_PACKAGE_REMOVED);
    package_.addAction(Intent.ACTION_PACKAGE_CHANGED);
    package_.addDataScheme("package");
    registerReceiver(packageReceiver, package_, RECEIVER_NOT_EXPORTED);
    // Covers only the screen and package receivers, which cleanup unregisters outside a try block.
    receiverRegistered = true;
    registerReceiver(settingsReceiver, settingsFilter(), null, main, Context.RECEIVER_EXPORTED);
    registerReceiver(queryReceiver, new IntentFilter("dev.nativecomplements.module.QUERY_GUARD_STATE"),
        null, main, Context.RECEIVER_EXPORTED);
    // Registered on the application context; cleanup unregisters from the same context.
    getApplicationContext().registerComponentCallbacks(this);
    IconAssets.onReload(iconsReloaded);
    IconAssets.connect(getApplicationContext());
    loadApps();
    loadSettings();
    main.post(poll);
}

/**
 * Loads the catalog on a new thread and applies it on main. Example: two package broadcasts close
 * together give generations 1 and 2; if thread 1 finishes last, its result is dropped because
 * catalogGeneration is already 2.
 */
private void loadApps() {
    int generation = ++catalogGeneration;
    new Thread(() -> {
        List<AppCatalog.App> result = AppCatalog.load(this);
        main.post(() -> {
            if (!connected || cleaned || generation != catalogGeneration) return;
            all = result;
            if (menuContent != null) AppList.updateApps(menuContent, result);
            if (fan != null) fan.updateApps(result);
            // A wait screen opened before the catalog loaded gets its icon once the target package
            // appears.
            if (openWaitIcon != null) {
                for (AppCatalog.App app : result) {
                    if (app.pkg.equals(openWaitPackage)) {
                        openWaitIcon.setImageDrawable(app.icon);
                        break;
                    }
                }
            }
            refresh();
        });
    }, "corner-app-catalog").start();
}

/**
 * While screenshot UI or a system focus window is up, the panel and wait screen become
 * non-touchable and non-focusable so input reaches that window; otherwise both flags are cleared.
 * updateViewLayout runs only when the flags actually change. The same conditions are then passed
 * to every helper host.
 */
private void updateOverlayPriority() {
    for (View overlay : new View[] { panel, openWait }) {
        if (overlay == null) continue;
        ViewGroup.LayoutParams raw = overlay.getLayoutParams();
        if (!(raw instanceof WindowManager.LayoutParams layout)) continue;
        int flags = layout.flags;
        if (screenshotVisible || systemFocus)
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        else flags &= ~(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if (flags != layout.flags) {
            layout.flags = flags;
            try { wm.updateViewLayout(overlay, layout); }
            catch (RuntimeException ignored) {}
        }
    }
    if (barrage != null)
        barrage.environment(foreground,
            BarrageHost.shouldSuspend(systemFocus, systemOverlayTitle, keyboard,
                panel != null, openWait != null));
    if (suggestions != null)
        suggestions.environment(screenshotVisible || systemFocus || panel != null || openWait != null, suggestionImeTop);
    if (controls != null)
        controls.systemOverlay(screenshotVisible || systemFocus);
    if (miniControls != null)
        miniControls.systemOverlay(screenshotVisible || systemFocus);
    if (edgeTouch != null)
        edgeTouch.setEnvironment(screenshotVisible || systemFocus, keyboard);
}

/**
 * Every gate must pass: config present, settings read, feature enabled, backend seen, cleanup not
 * run, no screenshot or system focus, screen interactive. Rules.blocked then decides keyguard (a
 * missing KeyguardManager counts as locked), landscape, keyboard and foreground-blocklist cases.
 */
private boolean allowed() {
    if (config == null || !settingsReady || !config.enabled() || !backendReady
        || cleaned
        || screenshotVisible || systemFocus
        || !getSystemService(PowerManager.class).isInteractive()) return false;
    KeyguardManager km = getSystemService(KeyguardManager.class);
    return !Rules.blocked(km == null || km.isKeyguardLocked(),
        getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE,
        config.landscapeOff(), keyboard, config.keyboardOff(),
        config.blocked().contains(foreground));
}

/**
 * Rounds to the nearest pixel. Example: 230 dp at density 2.625 is 603.75, plus 0.5 is 604.25,
 * truncated to 604.
 */
private int dp(float value) {
    return (int) (value * getResources().getDisplayMetrics().density + .5f);
}

/**
 * Width greater than height counts as landscape, where only a visible navigation bar adds bottom
 * space. In portrait the bar's height is reserved even when it is hidden.
 */
private int bottom() {
    WindowMetrics metrics = wm.getCurrentWindowMetrics();
    WindowInsets insets = metrics.getWindowInsets();
    if (metrics.getBounds().width() > metrics.getBounds().height())
        return insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
    return insets.getInsetsIgnoringVisibility(
        WindowInsets.Type.navigationBars()).bottom;
}

/**
 * Every overlay uses OVERLAY_TYPE, a translucent surface and no inset fitting. It also gets a
 * shared title, which the wait screen overrides, and the reflection call from trust, which throws
 * IllegalStateException if it fails.
 */
private WindowManager.LayoutParams params(int width, int height, int flags) {
    WindowManager.LayoutParams p = new WindowManager.LayoutParams(width, height, OVERLAY_TYPE, flags, PixelFormat.TRANSLUCENT);
    p.setFitInsetsTypes(0);
    p.setTitle("NativeComplements-corner");
    trust(p);
    return p;
}

/**
 * When not allowed, the fan and hot zones go away. The panel stays only during screenshot or
 * system focus, where updateOverlayPriority has already made it pass-through. When allowed, hot
 * zones exist only while BackBridge.cornerReady holds.
 */
private void refresh() {
    if (!allowed()) {
        hideFan();
        if (panel != null && !screenshotVisible && !systemFocus) hidePanel();
        removeHot();
        return;
    }
    if (BackBridge.cornerReady) {
        if (left == null) addHot(false);
        if (right == null) addHot(true);
    } else removeHot();
    publish(false);
}

/**
 * Square heat-sized window at the bottom corner; direct selects the right side. It is
 * non-touchable, so touches pass through and recognition happens in cornerInput. Each layout
 * change republishes, so the broadcast rectangles follow the window's real position.
 */
private void addHot(boolean direct) {
    HotspotView view = new HotspotView(this, direct, config.showHeat());
    view.setContentDescription(direct ? "右侧角落启动热区" : "左侧角落启动热区");
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    int edge = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    WindowManager.LayoutParams lp = params(dp(config.heat()), dp(config.heat()), edge);
    lp.gravity = (direct ? Gravity.RIGHT : Gravity.LEFT) | Gravity.BOTTOM;
    lp.y = 0;
    lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> publish(false));
    try {
        wm.addView(view, lp);
        if (direct) right = view; else left = view;
    } catch (RuntimeException e) {
        Log.w("CornerLauncher", "hot-zone-add-failed");
    }
}

/**
 * Never opens over the panel. Shows at most fanCount of the resolved targets in a full-screen,
 * non-touchable window, so the finger keeps driving selection through cornerInput. Haptic feedback
 * fires only if the window was added.
 */
private void showFan(boolean direct, View anchor) {
    if (panel != null) return;
    List<ShortcutTarget> targets = selectedTargets();
    List<ShortcutTarget> shown = targets.subList(0, Math.min(config.fanCount(), targets.size()));
    Diagnostics.event(this, "systemui", "fan_shown");
    fan = new FanView(this, shown, direct, dp(config.icon()), dp(config.radius()),
        bottom(), config.selectionDistance());
    lastSelection = -1;
    WindowManager.LayoutParams p = params(-1, -1,
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    p.windowAnimations = 0;
    try {
        wm.addView(fan, p);
        anchor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    } catch (RuntimeException e) {
        fan = null;
        touchLog("菜单窗口创建失败：" + e.getClass().getSimpleName());
    }
}

private void hideFan() {
    if (fan != null) { remove(fan); fan = null; }
    lastSelection = -1;
}

/**
 * Errors are ignored so callers can remove a view whose window is already gone.
 */
private void remove(View view) {
    try { if (wm != null) wm.removeViewImmediate(view); }
    catch (RuntimeException ignored) {}
}

/**
 * Clears the gesture area and abandons any in-flight gesture before removing the windows, so late
 * input cannot reopen the fan on a detached anchor.
 */
private void removeHot() {
    cornerArea = null;
    cornerGesture.abandon();
    if (left != null) { remove(left); left = null; }
    if (right != null) { remove(right); right = null; }
    publish(false);
}

/**
 * Corners count only when allowed with no panel open, and a drop also needs a backend that can
 * take it; with no drop the hint closes. Each attached, laid-out hot zone adds left, top, right
 * and bottom in screen pixels, so two zones fill all 8 slots. Example: a 132 px left zone at y
 * 2260 gives 0, 2260, 132, 2392. cornerArea exists only when both zones were measured.
 */
void publish(boolean disabling) {
    int[] temp = new int[8];
    int count = 0;
    boolean legacy = allowed() && panel == null;
    boolean drop = legacy && backendReady && dropAvailable();
    if (!drop) showSwipeHint(0);
    if (legacy) for (View v : new View[] { left, right }) {
        if (v != null && v.isAttachedToWindow() && v.isLaidOut()) {
            int[] xy = new int[2];
            v.getLocationOnScreen(xy);
            temp[count++] = xy[0]; temp[count++] = xy[1];
            temp[count++] = xy[0] + v.getWidth(); temp[count++] = xy[1] + v.getHeight();
        }
    }
    Rect bounds = wm == null ? new Rect() : wm.getCurrentWindowMetrics().getBounds();
    cornerArea = legacy && count == 8 && BackBridge.cornerReady
        ? new CornerGesture.Area(bounds.width(), bounds.height(), dp(config.heat()),
            dp(config.distance()), ViewConfiguration.getLongPressTimeout())
        : null;
    // Handle rectangles are the main controls' followed by the mini controls'; edge touch receives
    // the corner rectangles with the handles appended.
    int[] handles = controls == null ? new int[0] : controls.protectedRects();
    int[] mini = miniControls == null ? new int[0] : miniControls.protectedRects();
    handles = java.util.Arrays.copyOf(handles, handles.length + mini.length);
    System.arraycopy(mini, 0, handles, handles.length - mini.length, mini.length);
    temp = java.util.Arrays.copyOf(temp, count);
    if (edgeTouch != null) {
        int[] edgeProtected = java.util.Arrays.copyOf(temp, temp.length + handles.length);
        System.arraycopy(handles, 0, edgeProtected, temp.length, handles.length);
        edgeTouch.setProtectedRects(edgeProtected);
    }
    // Enabled while any corner or handle rectangle is reported. The hidden task is sent only when
    // hideRecents is set.
    boolean enabled = legacy && count > 0 || handles.length > 0;
    Rect display = wm == null ? new Rect() : wm.getCurrentWindowMetrics().getBounds();
    int hidden = config != null && config.hideRecents() ? activeTask : -1;
    // Skips the broadcast when every published value is unchanged; disabling forces it, as does
    // the query receiver.
    if (!disabling && publishedImmersive == immersive && publishedHidden == hidden
        && publishedDrop == drop && publishedEnabled == enabled
        && publishedWidth == display.width() && publishedHeight == display.height()
        && java.util.Arrays.equals(published, temp)
        && java.util.Arrays.equals(publishedHandles, handles)) return;
    publishedDrop = drop;
    publishedHidden = hidden;
    publishedImmersive = immersive;
    publishedEnabled = enabled;
    publishedWidth = display.width();
    publishedHeight = display.height();
    published = temp.clone();
    publishedHandles = handles.clone();
    Intent state = new Intent("dev.nativecomplements.module.GUARD_STATE").setPackage("com.google.android.apps.nexuslauncher")
        .putExtra("enabled", enabled).putExtra("width", display.width())
        .putExtra("height", display.height()).putExtra("rects", temp);
    state.putExtra("handleRects", handles).putExtra("immersive", immersive)
        .putExtra("hiddenTask", hidden).putExtra("dropEnabled", drop)
        .putExtra("density", getResources().getDisplayMetrics().density);
    Bundle extras = new Bundle();
    extras.putBinder("lease", lease);
    extras.putBinder("dropChannel", dropChannel);
    state.putExtras(extras);
    // Sent to the launcher package and as a copy to System UI, both sharing this app's identity so
    // the receivers can check getSentFromUid the same way this class does.
    sendBroadcast(state, null, BroadcastOptions.makeBasic()
            .setShareIdentityEnabled(true).toBundle());
    Intent safe = new Intent(state).setPackage("com.android.systemui");
    sendBroadcast(safe, null, BroadcastOptions.makeBasic()
        .setShareIdentityEnabled(true).toBundle());
}

/**
 * Resolves configured keys against the current catalog in order; keys that no longer resolve are
 * skipped.
 */
private List<ShortcutTarget> selectedTargets() {
    List<ShortcutTarget> selected = new ArrayList<>();
    for (String key : config.targets()) {
        ShortcutTarget target = ShortcutTarget.fromKey(this, key, all);
        if (target != null) selected.add(target);
    }
    return selected;
}

/**
 * Labels are cut to 200 characters. On the worker the lists are validated, saved through the
 * provider's "targets" call, which must answer saved=true, then read back into the host
 * preferences. The callback runs on main only if the same panel is still open and cleanup has not
 * run; any failure reports false.
 */
private void saveTargets(List<ShortcutTarget> targets, java.util.function.Consumer<Boolean> done) {
    ArrayList<String> keys = new ArrayList<>();
    ArrayList<String> fallback = new ArrayList<>();
    for (ShortcutTarget target : targets) {
        keys.add(target.key());
        fallback.add(target.label.length() > 200
            ? target.label.substring(0, 200) : target.label);
    }
    View owner = panel;
    settingsWorker.execute(() -> {
        try {
            Config.validateTargets(keys, fallback);
            Bundle request = new Bundle();
            request.putStringArrayList("targets", keys);
            request.putStringArrayList("labels", fallback);
            Bundle response = getContentResolver().call(Uri.parse("content://dev.nativecomplements.module.settings"),
                "targets", null, request);
            if (response == null || !response.getBoolean("saved"))
                throw new IllegalStateException("settings save");
            response = getContentResolver().call(Uri.parse("content://dev.nativecomplements.module.settings"),
                "read", null, null);
            if (response == null) throw new IllegalStateException("settings read after save");
            ConfigProvider.copy(response, config.prefs);
            main.post(() -> {
                if (!cleaned && panel == owner) done.accept(true);
            });
        } catch (Exception e) {
            main.post(() -> {
                if (!cleaned && panel == owner) done.accept(false);
            });
        }
    });
}

/**
 * Refuses while a panel exists or the catalog is empty. The root consumes both back key events and
 * closes on key up. A tap outside the content closes the panel, while the content's empty click
 * listener keeps taps inside from reaching the root.
 */
private void showPanel() {
    if (panel != null) return;
    if (all.isEmpty()) {
        Toast.makeText(this, "应用列表正在加载，请稍后重试", Toast.LENGTH_SHORT).show();
        return;
    }
    FrameLayout screen = new FrameLayout(this) {
        @Override public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) backPanel();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    };
    screen.setBackgroundColor(Color.TRANSPARENT);
    screen.setOnClickListener(v -> hidePanel());
    menuContent = AppList.create(this, all, selectedTargets(), target -> {
        hidePanel(); launch(target.key(), false); }, this::saveTargets,
        quick == null ? List.of() : quick.entries(), this::quickAction);
    AppList.blur(menuContent, config.menuBlur());
    menuContent.setOnClickListener(v -> {});
    WindowMetrics metrics = wm.getCurrentWindowMetrics();
    Rect screenBounds = metrics.getBounds();
    Geometry.Placement place = AppList.placement(this, metrics);
    // Size is the placement scaled, e.g. width 400 at scale 0.9 gives 360 px, and the margins
    // convert the placement's screen position into coordinates inside a window whose origin is the
    // screen bounds.
    FrameLayout.LayoutParams sheet = new FrameLayout.LayoutParams(
        Math.round(place.width() * place.scale()), Math.round(place.height() * place.scale()),
        Gravity.TOP | Gravity.LEFT);
    sheet.leftMargin = Math.round(place.x() - screenBounds.left);
    sheet.topMargin = Math.round(place.y() - screenBounds.top);
    screen.addView(menuContent, sheet);
    // Without the non-focusable flag the panel window takes focus, so it receives the back key and
    // can show the IME.
    WindowManager.LayoutParams p = params(-1, -1,
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    p.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
    p.layoutInDisplayCutoutMode = WindowManager.LayoutParams
        .LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    p.windowAnimations = 0;
    // Assigned before addView so the attach listener and updateOverlayPriority already see the
    // panel; reset if adding fails.
    panel = screen;
    screen.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View view) {
            // Predictive back goes through the dispatcher and ends in backPanel, like the key
            // path.
            panelDispatcher = view.findOnBackInvokedDispatcher();
            if (panelDispatcher != null)
                panelDispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, panelBack);
        }
        @Override public void onViewDetachedFromWindow(View view) {
            if (panelDispatcher != null) {
                panelDispatcher.unregisterOnBackInvokedCallback(panelBack);
                panelDispatcher = null;
            }
        }
    });
    screen.setAlpha(0f);
    try {
        wm.addView(screen, p);
        screen.animate().alpha(1f).setDuration(150).start();
        updateOverlayPriority();
        publish(false);
    } catch (RuntimeException e) {
        panel = null;
        menuContent = null;
        Toast.makeText(this, "应用面板打开失败", Toast.LENGTH_SHORT).show();
    }
}

private OnBackInvokedDispatcher panelDispatcher;
private OnBackInvokedDispatcher openWaitDispatcher;
private void backPanel() {
    // AppList.back returning true means the content handled back itself; otherwise the whole panel
    // closes.
    if (menuContent == null || !AppList.back(menuContent)) hidePanel();
}

private void hidePanel() {
    if (panel != null) {
        InputMethodManager input = getSystemService(InputMethodManager.class);
        // Hides the soft keyboard while the panel's window token is still valid, before the window
        // is removed.
        if (input != null) input.hideSoftInputFromWindow(panel.getWindowToken(), 0);
        remove(panel);
        panel = null;
        menuContent = null;
        updateOverlayPriority();
        publish(false);
    }
}

private void quickAction(String action) {
    if (quick != null) quick.action(action);
}

private IntentFilter settingsFilter() {
    IntentFilter filter = new IntentFilter("dev.nativecomplements.module.SETTINGS_CHANGED");
    filter.addAction("dev.nativecomplements.module.FLOAT_CURRENT");
    return filter;
}

/**
 * Acts only when the frame carries waitingOpen. False, or an invalid token or package, hides the
 * screen. It is not shown when not ready, disabled, screen off, locked, already shown for this
 * token, or when this token was cancelled.
 */
private void updateOpenWait(Intent status) {
    if (!status.hasExtra("waitingOpen")) return;
    String token = status.getStringExtra("waitingToken");
    String target = status.getStringExtra("waitingPackage");
    if (!status.getBooleanExtra("waitingOpen", false)
        || !Wire.validToken(token) || !Wire.allowedPackage(target)) {
        hideOpenWait();
        return;
    }
    if (!ready() || !config.enabled()
        || !getSystemService(PowerManager.class).isInteractive()
        || getSystemService(KeyguardManager.class).isKeyguardLocked()
        || token.equals(openWaitToken)
        || token.equals(cancelledOpenWaitToken)) return;
    hideOpenWait();
    openWaitToken = token;
    openWaitPackage = target;
    FrameLayout screen = new FrameLayout(this) {
        @Override public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) cancelOpenWait();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    };
    screen.setOnClickListener(v -> cancelOpenWait());
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER);
    content.setPadding(dp(32), dp(28), dp(32), dp(28));
    // Chooses dark or light colors from the current night-mode bits.
    boolean dark = (getResources().getConfiguration().uiMode
        & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
        == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    android.graphics.drawable.GradientDrawable bg =
        new android.graphics.drawable.GradientDrawable();
    bg.setColor(dark ? 0xff171717 : 0xfff0f0f0);
    bg.setCornerRadius(dp(24));
    content.setBackground(bg);
    content.setOnClickListener(v -> {});
    openWaitIcon = new ImageView(this);
    String description = "";
    // Icon and description come from the catalog if it already holds the target; otherwise
    // loadApps fills in the icon later.
    for (AppCatalog.App app : all) {
        if (target.equals(app.pkg)) {
            openWaitIcon.setImageDrawable(app.icon);
            description = app.label;
            break;
        }
    }
    openWaitIcon.setContentDescription(description);
    content.addView(openWaitIcon, new LinearLayout.LayoutParams(dp(64), dp(64)));
    ProgressBar progress = new ProgressBar(this);
    LinearLayout.LayoutParams spinner = new LinearLayout.LayoutParams(dp(28), dp(28));
    spinner.topMargin = dp(20);
    content.addView(progress, spinner);
    TextView label = new TextView(this);
    label.setText("正在打开…");
    label.setTextSize(14);
    label.setTextColor(dark ? Color.WHITE : Color.BLACK);
    LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(-2, -2);
    text.topMargin = dp(12);
    content.addView(label, text);
    screen.addView(content, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
    screen.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View view) {
            openWaitDispatcher = view.findOnBackInvokedDispatcher();
            if (openWaitDispatcher != null)
                openWaitDispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, openWaitBack);
        }
        @Override public void onViewDetachedFromWindow(View view) {
            if (openWaitDispatcher != null) {
                openWaitDispatcher.unregisterOnBackInvokedCallback(openWaitBack);
                openWaitDispatcher = null;
            }
        }
    });
    WindowManager.LayoutParams p = params(-1, -1,
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    p.setTitle("NativeComplements-opening");
    p.windowAnimations = 0;
    // Set before addView so updateOverlayPriority sees it. If adding fails, hideOpenWait clears
    // every field, including the token.
    openWait = screen;
    try {
        wm.addView(screen, p);
        updateOverlayPriority();
    }
    catch (RuntimeException e) { hideOpenWait(); }
    // After 13 s the wait screen cancels itself, but only if it still shows this token; a newer or
    // already cleared screen is left alone.
    main.postDelayed(() -> {
        if (token.equals(openWaitToken)) cancelOpenWait();
    }, 13_000);
}

/**
 * Clears the current wait state but keeps cancelledOpenWaitToken, so that token stays suppressed.
 */
private void hideOpenWait() {
    if (openWait != null) { remove(openWait); openWait = null; }
    openWaitIcon = null;
    openWaitToken = null;
    openWaitPackage = null;
    updateOverlayPriority();
}

/**
 * Remembers the shown token as cancelled, then tells the backend with its package and token. With
 * nothing showing, it only hides and sends nothing.
 */
private void cancelOpenWait() {
    String token = openWaitToken;
    String target = openWaitPackage;
    if (token != null) cancelledOpenWaitToken = token;
    hideOpenWait();
    if (token != null)
        Wire.send(this, "CANCEL_OPEN", target, -1, token, false);
}

/**
 * Requires full readiness, the notification-window setting, a backend not in recovery, an
 * interactive screen and an unlocked keyguard.
 */
boolean notificationWindowReady() {
    return ready() && config.enabled() && config.notificationWindow()
        && backendReady
        && !"recovery".equals(backendState)
        && getSystemService(PowerManager.class).isInteractive()
        && !getSystemService(KeyguardManager.class).isKeyguardLocked();
}

/**
 * Looks at the top two tasks and returns the first top package that is not the backend's active
 * task. Example: tasks [id 42, app B] with activeTask 42 gives B's package; no match or an
 * exception gives null.
 */
String notificationForegroundPackage() {
    try {
        List<ActivityManager.RunningTaskInfo> tasks =
            getSystemService(ActivityManager.class).getRunningTasks(2);
        if (tasks.isEmpty()) return null;
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.topActivity == null || activeTask > 0 && task.taskId == activeTask) continue;
            return task.topActivity.getPackageName();
        }
    } catch (RuntimeException ignored) {}
    return null;
}

void openNotification(android.service.notification.StatusBarNotification statusNotification,
    PendingIntent pending, Intent fill) {
    // Re-posts itself so the overlays and the ResultReceiver are handled on the main thread.
    if (Looper.myLooper() != main.getLooper()) {
        main.post(() -> openNotification(statusNotification, pending, fill));
        return;
    }
    cancelOpenWait();
    hideFan();
    hidePanel();
    // Result code 1 or a superseded result ends here. A dispatched result with a task id brings
    // that task forward, which needs REORDER_TASKS. Any other result sends the PendingIntent
    // directly with the fill-in intent, and failures are logged and shown as a toast.
    ResultReceiver receipt = new ResultReceiver(main) {
        @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 1
                || resultData != null && resultData.getBoolean("superseded")) return;
            try {
                if (resultData != null && resultData.getBoolean("dispatched")) {
                    int taskId = resultData.getInt("taskId", -1);
                    if (taskId < 0 || checkSelfPermission(Manifest.permission.REORDER_TASKS)
                        != PackageManager.PERMISSION_GRANTED)
                        throw new IllegalStateException("notification target unavailable after dispatch");
                    getSystemService(ActivityManager.class).moveTaskToFront(taskId, 0);
                    return;
                }
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setPendingIntentBackgroundActivityStartMode(3);
                pending.send(SystemUiHost.this, 0, fill, null, null, null,
                    options.toBundle());
            } catch (Exception e) {
                Log.w("NativeComplements", "NOTIFICATION_WINDOW_FAILED "
                    + e.getClass().getSimpleName());
                Toast.makeText(SystemUiHost.this,
                    "通知页面打开失败，请从应用内查看", Toast.LENGTH_LONG).show();
            }
        }
    };
    try {
        Wire.openNotification(this, statusNotification.getPackageName(),
            pending, fill, receipt);
    } catch (RuntimeException e) {
        // If the Wire call throws, sending result 0 with no data takes the receiver's direct-send
        // path.
        receipt.send(0, null);
    }
}

private void floatCurrent(int attempt) {
    floatCurrent(attempt, false);
}

/**
 * Readiness failures always show a toast; quiet silences only the later messages. While the
 * module's own package is on top it retries every 32 ms: attempts 0 to 19 re-post, and attempt 20
 * falls through to the rejection below.
 */
private void floatCurrent(int attempt, boolean quiet) {
    if (!ready() || !config.enabled() || !backendReady || !dropAvailable()
        || getSystemService(KeyguardManager.class).isKeyguardLocked()) {
        Toast.makeText(this, "请先启用小窗控制，并留出默认小窗位置",
            Toast.LENGTH_SHORT).show();
        return;
    }
    try {
        List<ActivityManager.RunningTaskInfo> tasks =
            getSystemService(ActivityManager.class).getRunningTasks(1);
        if (tasks.isEmpty() || tasks.get(0).topActivity == null) return;
        ActivityManager.RunningTaskInfo task = tasks.get(0);
        String pkg = task.topActivity.getPackageName();
        if ("dev.nativecomplements.module".equals(pkg) && attempt < 20) {
            main.postDelayed(() -> floatCurrent(attempt + 1, quiet), 32); return;
        }
        // displayId is not part of the public TaskInfo API
        int displayId = ActivityManager.RunningTaskInfo.class.getField("displayId").getInt(task);
        // Rejects tasks off the default display, the module, System UI, the launcher and packages
        // that Wire does not allow.
        if (displayId != Display.DEFAULT_DISPLAY || "dev.nativecomplements.module".equals(pkg)
            || "com.android.systemui".equals(pkg)
            || "com.google.android.apps.nexuslauncher".equals(pkg)
            || !Wire.allowedPackage(pkg)) {
            if (!quiet) Toast.makeText(this, "请先打开要转换的小窗应用", Toast.LENGTH_SHORT).show();
            return;
        }
        if (activeTask > 0 && task.taskId == activeTask) {
            if (!quiet) Toast.makeText(this, "当前应用已经是小窗", Toast.LENGTH_SHORT).show();
            return;
        }
        cancelOpenWait();
        // Clears any wait screen, then asks the backend to float the task with a fresh token.
        Wire.send(this, "GESTURE", pkg, task.taskId, Wire.token(), false);
    } catch (Exception e) {
        Toast.makeText(this, "当前应用转换失败，请稍后重试", Toast.LENGTH_SHORT).show();
    }
}

private long lastOpen;

/**
 * Taps within 500 ms of the last accepted launch are ignored. Example: accepted at 1000 ms,
 * ignored at 1400 ms, accepted at 1600 ms. Quick targets run at once; app targets go to the
 * backend after 180 ms, and only if it has reported ready.
 */
private void launch(String value, boolean draggedOpen) {
    long now = SystemClock.elapsedRealtime();
    if (now - lastOpen < 500) return;
    lastOpen = now;
    ShortcutTarget target = ShortcutTarget.fromKey(this, value, all);
    if (target == null) return;
    if (target.quick) {
        hidePanel();
        hideFan();
        quickAction(target.action);
        return;
    }
    cancelOpenWait();
    main.postDelayed(() -> {
        if (cleaned) return;
        if (!backendReady) {
            Wire.send(this, "STATUS");
            Toast.makeText(this, "后端尚未就绪，请先在模块内预检", Toast.LENGTH_LONG).show();
            return;
        }
        Wire.openApp(this, target.pkg, draggedOpen);
    }, 180);
}

/**
 * Runs once. It closes the helpers, stops the worker and unregisters callbacks and receivers, then
 * marks cleanup done before clearing the handler, which drops the poll, retries and timeouts.
 * publish(true) then forces a final broadcast in which allowed() is false, so no corner rectangles
 * are sent.
 */
private void cleanup() {
    if (cleaned) return;
    IconAssets.removeOnReload(iconsReloaded);
    cancelOpenWait();
    if (barrage != null) { barrage.close(); barrage = null; }
    if (quick != null) { quick.close(); quick = null; }
    if (suggestions != null) { suggestions.close(); suggestions = null; }
    if (edgeTouch != null) { edgeTouch.close(); edgeTouch = null; }
    settingsWorker.shutdownNow();
    try {
        getApplicationContext().unregisterComponentCallbacks(this);
        unregisterReceiver(settingsReceiver);
        unregisterReceiver(queryReceiver);
    } catch (RuntimeException ignored) {}
    if (controls != null) controls.close();
    if (miniControls != null) miniControls.close();
    try { unregisterReceiver(backendReceiver); }
    catch (RuntimeException ignored) {}
    Wire.listen(null);
    cleaned = true;
    connected = false;
    if (live == this) live = null;
    main.removeCallbacksAndMessages(null);
    hideFan(); hidePanel(); removeHot(); publish(true);
    if (config != null) config.prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    // Guarded because unregistering a receiver that was never registered throws, which happens
    // when initialize failed before registering these two.
    if (receiverRegistered) {
        unregisterReceiver(screenReceiver);
        unregisterReceiver(packageReceiver);
        receiverRegistered = false;
    }
}
}
