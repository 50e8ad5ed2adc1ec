/*
 * Shows a floating row of suggestion buttons on the default display and rebuilds it from scratch
 * whenever its inputs change. Inputs come from broadcasts (settings changes, SMS text, awake
 * requests, screen events), clipboard, torch and audio-device callbacks, notification calls and
 * rotation proposals. Each input updates fields holding an offer and its expiry time, then calls
 * render. render prunes expired offers, re-arms one shared expire runnable, removes the old window
 * and adds a new one with buttons or a map-app chooser list. Construction posts initialize to the
 * main looper, and close undoes the registrations and the window.
 */
package dev.local.sunwindowdemo;

import android.app.BroadcastOptions;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.local.sunwindowdemo.features.diagnostics.Diagnostics;
import dev.local.sunwindowdemo.features.suggestions.SuggestionRules;
import dev.local.sunwindowdemo.features.suggestions.SuggestionTones;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements ComponentCallbacks so configuration changes such as night mode rebuild the window,
 * and AutoCloseable so close tears everything down.
 */
final class SuggestionHost implements ComponentCallbacks, AutoCloseable {
    /**
     * Content provider that the settings read calls with method "read"; the returned Bundle
     * becomes the whole settings state.
     */
    private static final String CONTENT = "content://dev.nativecomplements.module.suggestions";
    private static final String EXTRA_TIME = "time";
    /**
     * Action sent only to the LAUNCH package, carrying the rotation lease binder and whether
     * rotation suggestions are enabled.
     */
    private static final String ROT = "dev.nativecomplements.module.LAUNCHER_ROTATION.CONFIG";
    private static final String LAUNCH = "com.google.android.apps.nexuslauncher";
    private static final String MODULE = "dev.nativecomplements.module";
    private static final String ACTION_CHANGED = "dev.nativecomplements.module.SUGGESTIONS_CHANGED";
    private static final String ACTION_SMS = "dev.nativecomplements.module.SUGGESTION_SMS";
    private static final String ACTION_AWAKE = "dev.nativecomplements.module.SUGGESTION_AWAKE";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs provider reads one after another, off the main thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Context windowContext;
    private Context moduleContext;
    private WindowManager wm;
    private ClipboardManager clipboard;
    private CameraManager cameras;
    private AudioManager audio;
    private PowerManager.WakeLock awakeLock;
    private SuggestionDrag drag;
    private View view;
    /**
     * Starts empty, so enabled() is false for every key until the first read succeeds.
     */
    private Bundle settings = new Bundle();
    /**
     * registered gates unregistering in close; closed makes late callbacks return early; chooser
     * switches rendering to the map list; opening blocks a second open while a windowed open is
     * pending.
     */
    private boolean registered, closed, audioConnected, bluetoothUsed, systemOverlay, chooser, opening;
    /**
     * True only while the restore runnable runs, so a proposal arriving from inside that restore
     * is rejected.
     */
    private boolean rotationRestoring;
    /**
     * Camera ids whose torch is currently on, as reported by torchCallback.
     */
    private final Set<String> litCameras = new HashSet<>();
    private String lastTorchCamera;
    private String requestedTorchCamera;
    /**
     * Non-null while a setTorchMode request waits for confirmation; the torch button is disabled
     * and dimmed during that time.
     */
    private Boolean requestedTorchMode;
    private boolean torchDismissed;
    /**
     * Same Binder object for this host's lifetime, sent as "lease" in every rotation broadcast.
     */
    private final Binder rotationLease = new Binder();
    private Runnable rotationClick;
    private Runnable rotationRestore;
    /**
     * Top of the input method window in screen pixels; MAX_VALUE means no input method is on
     * screen.
     */
    private int imeTop = Integer.MAX_VALUE;
    /**
     * Generation counters let late results, timeouts and draw callbacks see that they belong to an
     * older attempt or window.
     */
    private int openGeneration, inputGeneration, renderGeneration;
    private boolean inputRunning;
    /**
     * Expiry times in elapsedRealtime milliseconds; zero or a past time means no offer.
     */
    private long torchUntil, bluetoothUntil, awakeUntil;
    private long contentUntil;

    private String code, mapText;
    private SuggestionRules.Link link;
    private String smsBody, displayedSmsBody;
    /**
     * codeUntil ends the code offer; displayedSmsUntil bounds how long the shown SMS body may
     * still hide matching notifications.
     */
    private long codeUntil, displayedSmsUntil;
    /**
     * Hash and timestamp of the last processed clip, used to skip a repeated change event for the
     * same clip.
     */
    private int clipboardHash;
    private long clipboardTimestamp;
    private List<String> maps = List.of();
    /**
     * Keyed by notification key in insertion order, so the oldest entry is evicted first when more
     * than 12 are held.
     */
    private final Map<String, Notice> notices = new LinkedHashMap<>();

    /**
     * One shared runnable; render removes it and reposts it once per upcoming deadline, so the
     * earliest deadline triggers the next prune and render.
     */
    private final Runnable expire = () -> { prune(); render(); };
    /**
     * Kept as a field so loadSettings can cancel a pending retry with removeCallbacks.
     */
    private final Runnable retry = this::loadSettings;
    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = this::clipboardChanged;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ignored, Intent intent) {
            String action = intent.getAction();
            if (ACTION_CHANGED.equals(action) || ACTION_SMS.equals(action)) {
                // Only the module app itself may push settings or messages
                try {
                    // The sender uid must equal the module app's uid; if the lookup throws, for
                    // example when the package is not found, the broadcast is ignored.
                    if (getSentFromUid() != context.getPackageManager().getApplicationInfo(
                            MODULE, 0).uid) return;
                } catch (Exception ignoredException) {
                    return;
                }
                // A settings change rereads the provider; an SMS broadcast passes its "body" extra
                // to sms.
                if (ACTION_CHANGED.equals(action)) loadSettings();
                else sms(intent.getStringExtra("body"));
                return;
            }
            if (ACTION_AWAKE.equals(action)) {
                // Only fresh requests sent by the system are accepted
                long time = intent.getLongExtra(EXTRA_TIME, 0);
                // The time extra is compared with uptime and must be 0 to 1999 ms old; for
                // instance a request stamped 2500 ms ago is dropped. A missing extra reads as 0
                // and passes only in the first two seconds after boot. No offer is made while the
                // wake lock is already held.
                if (getSentFromUid() == android.os.Process.SYSTEM_UID
                        && enabled("awake") && !locked()
                        && SystemClock.uptimeMillis() - time >= 0
                        && SystemClock.uptimeMillis() - time < 2000
                        && (awakeLock == null || !awakeLock.isHeld())) {
                    awakeUntil = offerUntil();
                    render();
                }
                return;
            }
            // Screen off clears the rotation proposal, ends the awake offer and lock, removes the
            // window and closes the map chooser.
            if (android.content.Intent.ACTION_SCREEN_OFF.equals(action)) {
                rotationClick = null;
                rotationRestore = null;
                awakeUntil = 0;
                releaseAwake();
                removeView();
                chooser = false;
                return;
            }
            // USER_PRESENT and SCREEN_ON only re-render, since the lock state that render checks
            // may have changed.
            render();
        }
    };

    private final CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override public void onTorchModeChanged(String cameraId, boolean enabled) {
            // changed is true only for a real transition against the recorded set; registration
            // reports the current state of each camera, so a torch that is already off starts no
            // offer.
            boolean changed = litCameras.contains(cameraId) != enabled;
            if (enabled) {
                litCameras.add(cameraId);
                // The last camera seen lit is the one toggleTorch turns back on.
                lastTorchCamera = cameraId;
            } else {
                litCameras.remove(cameraId);
            }
            // A matching confirmation ends the pending request, re-enabling the torch button.
            if (cameraId.equals(requestedTorchCamera) && requestedTorchMode != null
                    && requestedTorchMode == enabled) {
                requestedTorchCamera = null;
                requestedTorchMode = null;
            }
            if (changed) {
                torchDismissed = false;
                // Turning on clears torchUntil because the lit set alone shows the button; turning
                // off starts a fresh offer to switch it on again.
                torchUntil = enabled ? 0 : offerUntil();
            }
            render();
        }

        // An unavailable camera counts as off but starts no offer.
        @Override public void onTorchModeUnavailable(String cameraId) {
            litCameras.remove(cameraId);
            render();
        }
    };

    private final AudioDeviceCallback audioCallback = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { updateAudio(); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { updateAudio(); }
    };

    /**
     * Keeps the application context; initialize is posted so setup runs on the main looper after
     * the constructor returns.
     */
    SuggestionHost(Context context) {
        this.context = context.getApplicationContext();
        main.post(this::initialize);
    }

    /**
     * Called after every settings load and on close; enabled is sent true only while open, with a
     * window manager and with "rotate" enabled. Shared identity lets the receiver read this
     * sender's uid.
     */
    void publishRotationSettings() {
        Bundle extras = new Bundle();
        extras.putBinder("lease", rotationLease);
        context.sendBroadcast(new Intent(ROT).setPackage(LAUNCH)
                        .putExtras(extras)
                        .putExtra("enabled", !closed && wm != null && enabled("rotate")),
                null, BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    /**
     * Both runnables are taken and cleared before restore runs, so a nested or later call finds
     * nothing to run.
     */
    private void restoreRotation() {
        Runnable restore = rotationRestore;
        rotationClick = null;
        rotationRestore = null;
        if (restore == null) return;
        rotationRestoring = true;
        try {
            restore.run();
        } finally {
            rotationRestoring = false;
        }
    }

    /**
     * Builds a themed window context for overlay windows on the default display, a package context
     * for the module's drawables, the system managers and a wake lock. It then registers the
     * receiver and callbacks and starts the first settings read. An exception anywhere stops the
     * remaining steps, logs a diagnostic and removes the window.
     */
    private void initialize() {
        if (closed) return;
        try {
            Context display = context.createDisplayContext(
                    context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY));
            windowContext = new ContextThemeWrapper(display.createWindowContext(
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null),
                    android.R.style.Theme_DeviceDefault_DayNight);
            moduleContext = context.createPackageContext(MODULE, 0);
            wm = windowContext.getSystemService(WindowManager.class);
            drag = new SuggestionDrag(windowContext, wm);
            SystemUiHost.trust(new WindowManager.LayoutParams());
            clipboard = context.getSystemService(ClipboardManager.class);
            cameras = context.getSystemService(CameraManager.class);
            audio = context.getSystemService(AudioManager.class);
            awakeLock = context.getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "NativeComplements:SuggestionAwake");
            // Not reference counted, so a single release frees the lock however many times it was
            // acquired.
            awakeLock.setReferenceCounted(false);
            IntentFilter filter = new IntentFilter(ACTION_CHANGED);
            filter.addAction(ACTION_SMS);
            filter.addAction(ACTION_AWAKE);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            // Registered exported with the main handler, so onReceive runs on the main thread and
            // the sender checks inside it decide what is accepted.
            context.registerReceiver(receiver, filter, null, main, Context.RECEIVER_EXPORTED);
            registered = true;
            context.registerComponentCallbacks(this);
            clipboard.addPrimaryClipChangedListener(clipListener);
            // If torch or audio registration throws, the failure is only logged and those offers
            // never appear.
            try { cameras.registerTorchCallback(torchCallback, main); }
            catch (RuntimeException ignored) { status("TORCH_UNAVAILABLE"); }
            // The first updateAudio seeds audioConnected; a device already connected at startup
            // starts a bluetooth offer.
            try { audio.registerAudioDeviceCallback(audioCallback, main); updateAudio(); }
            catch (RuntimeException ignored) { status("AUDIO_UNAVAILABLE"); }
            loadSettings();
        } catch (Exception failure) {
            RotationDiagnostics.update("host", "初始化失败: " + failure.getClass().getSimpleName());
            status("INIT_UNAVAILABLE");
            removeView();
        }
    }

    /**
     * States ending in FAILED or UNAVAILABLE are also counted as an operation_failed diagnostic
     * event; every state is logged with the SUGGESTIONS_ prefix.
     */
    private void status(String state) {
        if (state.endsWith("FAILED") || state.endsWith("UNAVAILABLE"))
            Diagnostics.event(context, "systemui", "operation_failed");
        Log.i("NativeComplements", "SUGGESTIONS_" + state);
    }

    /**
     * A feature is on only when the master "enabled" flag and its own key are both true; a missing
     * key reads as false.
     */
    private boolean enabled(String key) {
        return settings.getBoolean("enabled")
                && settings.getBoolean(key);
    }

    /**
     * Cancels any pending retry, reads on the worker and applies the result on the main thread;
     * closed is checked again there because close may run while the read is in flight.
     */
    private void loadSettings() {
        if (closed) return;
        main.removeCallbacks(retry);
        worker.execute(() -> {
            try {
                Bundle next = context.getContentResolver().call(
                        android.net.Uri.parse(CONTENT), "read", null, null);
                // A null reply is treated like a failed call and goes to the retry path.
                if (next == null) throw new IllegalStateException();
                main.post(() -> {
                    if (closed) return;
                    // Running offers shift by the change in configured duration
                    long delta = (long) (next.getInt("duration", 60)
                            - settings.getInt("duration", 60)) * 1000;
                    long now = now();
                    if (codeUntil > now) codeUntil += delta;
                    if (contentUntil > now) contentUntil += delta;
                    if (torchUntil > now) torchUntil += delta;
                    if (bluetoothUntil > now) bluetoothUntil += delta;
                    if (awakeUntil > now) awakeUntil += delta;
                    // Computed before settings is replaced because enabled() still reads the old
                    // values here: true when bluetooth becomes enabled or its target app changes.
                    boolean resetBluetooth =
                            next.getBoolean("enabled")
                                    && next.getBoolean("bluetooth")
                                    && (!enabled("bluetooth")
                                    || !java.util.Objects.equals(
                                    settings.getString("bluetooth_app"),
                                    next.getString("bluetooth_app")));
                    settings = next;
                    RotationDiagnostics.update("settings",
                            "已读取: enabled=" + settings.getBoolean("enabled")
                                    + ", rotate=" + settings.getBoolean("rotate"));
                    // The bluetooth offer restarts only if a device is connected at that moment.
                    if (resetBluetooth && audioConnected) {
                        bluetoothUsed = false;
                        bluetoothUntil = offerUntil();
                    }
                    // Turning off codes drops the current code, both SMS bodies and all remembered
                    // notices.
                    if (!enabled("otp")) {
                        code = null;
                        smsBody = null;
                        displayedSmsBody = null;
                        notices.clear();
                    }
                    if (!enabled("awake")) {
                        awakeUntil = 0;
                        releaseAwake();
                    }
                    // Restoring before publishing means the launcher sees rotation disabled only
                    // after the original behaviour is back.
                    if (!enabled("rotate")) restoreRotation();
                    publishRotationSettings();
                    if (!settings.getBoolean("enabled")) {
                        link = null;
                        mapText = null;
                        // Resetting the timestamp lets the same clip be processed again once the
                        // master switch is turned back on.
                        clipboardTimestamp = 0;
                    }
                    if (!enabled("links")) link = null;
                    if (!enabled("maps")) mapText = null;
                    render();
                });
            } catch (Exception failure) {
                main.post(() -> {
                    if (closed) return;
                    RotationDiagnostics.update("settings",
                            "读取失败: " + failure.getClass().getSimpleName());
                    // An empty Bundle turns every feature off; the retry runs loadSettings again 3
                    // s later and keeps repeating until a read succeeds.
                    settings = new Bundle();
                    removeView();
                    restoreRotation();
                    publishRotationSettings();
                    main.postDelayed(retry, 3_000);
                });
            }
        });
    }

    /**
     * Records whether a system panel covers the screen and where the input method starts; render
     * runs only if either value changed, and a covering panel hides the whole overlay.
     */
    void environment(boolean isSystemOverlay, int top) {
        if (closed || systemOverlay == isSystemOverlay && imeTop == top) return;
        systemOverlay = isSystemOverlay;
        imeTop = top;
        render();
    }

    /**
     * Connected means at least one output device has a bluetooth, BLE or hearing-aid type; an
     * exception leaves it false. Each transition resets bluetoothUsed and starts or ends the
     * offer.
     */
    private void updateAudio() {
        boolean connected = false;
        try {
            for (AudioDeviceInfo device
                    : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = device.getType();
                connected |= type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                        || type == AudioDeviceInfo.TYPE_HEARING_AID;
            }
        } catch (RuntimeException ignored) {}
        if (connected != audioConnected) {
            audioConnected = connected;
            bluetoothUsed = false;
            bluetoothUntil = connected ? offerUntil() : 0;
        }
        render();
    }

    /**
     * Ignored when the master switch is off or the device is locked; only clips with exactly one
     * item count, using its text, else its URI string.
     */
    private void clipboardChanged() {
        if (closed || !settings.getBoolean("enabled") || locked()) return;
        try {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() != 1) return;
            ClipData.Item item = clip.getItemAt(0);
            CharSequence text = item.getText();
            String value = SuggestionRules.bounded(text != null ? text.toString()
                    : item.getUri() != null ? item.getUri().toString() : "");
            long timestamp = clip.getDescription().getTimestamp();
            // An empty value, or the same timestamp and hash as last time, is skipped as already
            // handled.
            if (value.isEmpty() || timestamp == clipboardTimestamp && value.hashCode() == clipboardHash)
                return;
            clipboardTimestamp = timestamp;
            clipboardHash = value.hashCode();
            // The clipboard path passes true to SuggestionRules.otp where the SMS and notification
            // paths pass false.
            String detected = enabled("otp")
                    ? SuggestionRules.otp(value, true) : null;
            if (detected != null) {
                // A different code means any stored SMS body belongs to an older message, so it is
                // dropped.
                if (!detected.equals(code)) smsBody = null;
                code = detected;
                codeUntil = offerUntil();
            } else if (smsBody == null) {
                code = null;
                codeUntil = 0;
            }
            link = enabled("links") ? SuggestionRules.link(value) : null;
            // Address detection runs only when neither a link nor a code was found in the clip.
            mapText = enabled("maps") && link == null && detected == null
                    ? SuggestionRules.address(value) : null;
            // Every new clip restarts the content offer and closes the map chooser.
            contentUntil = offerUntil();
            chooser = false;
            render();
        } catch (RuntimeException ignored) {
            status("CLIPBOARD_UNAVAILABLE");
        }
    }

    /**
     * elapsedRealtime keeps counting through deep sleep, so offers expire by wall-clock duration.
     */
    private static long now() { return SystemClock.elapsedRealtime(); }
    /**
     * Duration in seconds clamped to 5..300 with default 60; for example a setting of 2 gives 5 s
     * and 600 gives 300 s.
     */
    private long offerUntil() {
        int seconds = Math.max(5,
                Math.min(300,
                        settings.getInt("duration", 60)));
        return now() + seconds * 1000L;
    }
    /**
     * Treated as locked when the screen is not interactive or the keyguard is locked.
     */
    private boolean locked() {
        return !context.getSystemService(PowerManager.class).isInteractive()
                || context.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    /**
     * The bounded body is kept as smsBody so the notification carrying the same text can be hidden
     * once the code button has been drawn.
     */
    private void sms(String text) {
        if (!enabled("otp")) return;
        String body = SuggestionRules.bounded(text);
        String detected = SuggestionRules.otp(body, false);
        if (detected == null) return;
        code = detected;
        smsBody = body;
        codeUntil = offerUntil();
        render();
    }

    /**
     * Acts only with codes and hide_sms enabled, for the current user and the default SMS app;
     * group summaries are skipped because they hold no single message.
     */
    void notification(NotificationListenerService source, StatusBarNotification sbn) {
        if (closed || !enabled("otp") || !enabled("hide_sms") || sbn == null) return;
        try {
            if (!sbn.getUser().equals(android.os.Process.myUserHandle())
                    || !java.util.Objects.equals(sbn.getPackageName(),
                    Telephony.Sms.getDefaultSmsPackage(context))) return;
            Notification notification = sbn.getNotification();
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
            // A messaging-style notification must hold exactly one message; otherwise inbox-style
            // line lists are rejected and big text is preferred over plain text.
            Parcelable[] parcelables = notification.extras.getParcelableArray("android.messages");
            CharSequence value;
            if (parcelables != null) {
                if (parcelables.length != 1 || !(parcelables[0] instanceof Bundle message)) return;
                value = message.getCharSequence("text");
            } else {
                if (notification.extras.getCharSequenceArray("android.textLines") != null) return;
                value = notification.extras.getCharSequence("android.bigText");
                if (value == null) value = notification.extras.getCharSequence("android.text");
            }
            String body = SuggestionRules.bounded(value == null ? null : value.toString());
            if (SuggestionRules.otp(body, false) == null) return;
            // Each notice stores its receive time; the map is capped at 12, evicting the oldest,
            // and expire is posted 60 s out so the notice is pruned.
            notices.put(sbn.getKey(), new Notice(source, sbn.getKey(), body, now()));
            while (notices.size() > 12) notices.remove(notices.keySet().iterator().next());
            hideMatchedNotice();
            main.postDelayed(expire, 60_000);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Drops a notice whose notification was removed elsewhere, so it is never cancelled later.
     */
    void notificationRemoved(String key) { notices.remove(key); }

    /**
     * Whitespace-free form used to match an SMS body with a notification text; null becomes empty.
     */
    private static String canonical(String text) {
        return text == null ? "" : text.replaceAll("\\s+", "");
    }

    /**
     * Works only while the displayed body is within its window; notices older than 60 s are
     * dropped, and each fresher notice whose text matches ignoring whitespace is cancelled. It
     * iterates a copy because it removes entries.
     */
    private void hideMatchedNotice() {
        if (!enabled("hide_sms") || displayedSmsBody == null
                || displayedSmsUntil <= now()) return;
        for (Notice notice : new java.util.ArrayList<>(notices.values())) {
            if (now() - notice.received > 60_000) {
                notices.remove(notice.key);
                continue;
            }
            if (canonical(displayedSmsBody).equals(canonical(notice.body))) {
                try {
                    notice.source.cancelNotification(notice.key);
                    notices.remove(notice.key);
                } catch (RuntimeException ignored) {}
            }
        }
    }

    /**
     * Clears expired code, displayed body, clipboard content and notices; torch, bluetooth and
     * awake offers are instead checked against their times inside render.
     */
    private void prune() {
        if (codeUntil <= now()) {
            code = null;
            smsBody = null;
        }
        if (displayedSmsUntil <= now()) displayedSmsBody = null;
        if (contentUntil <= now()) {
            link = null;
            mapText = null;
            chooser = false;
        }
        notices.values().removeIf(notice -> now() - notice.received > 60_000);
    }

    /**
     * Converts dp to pixels; for example 48 dp at density 2.75 gives 132 px.
     */
    private int dp(float value) {
        return Math.round(value * windowContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Resolves a theme attribute; a resource reference is looked up as a color, an inline value is
     * used directly, and an unresolved attribute or exception returns fallback.
     */
    private int color(int attribute, int fallback) {
        TypedValue value = new TypedValue();
        try {
            if (!windowContext.getTheme().resolveAttribute(attribute, value, true)) return fallback;
            return value.resourceId != 0
                    ? windowContext.getColor(value.resourceId) : value.data;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private android.graphics.drawable.Drawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private int surface() {
        return color(android.R.attr.colorBackground, 0xfff6f3fa);
    }

    private boolean night() {
        return (windowContext.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Padding is saved and reapplied because setting an inset background can replace the view's
     * padding with the drawable's.
     */
    private void paint(ImageView button, int color) {
        final int padding = button.getPaddingLeft();
        // The circle fill is a container tone derived from the surface and the accent color, while
        // the icon is tinted with the accent itself.
        button.setBackground(buttonBackground(circle(SuggestionTones.container(surface(), color))));
        button.setPadding(padding, padding, padding, padding);
        button.setImageTintList(android.content.res.ColorStateList.valueOf(color));
    }

    private android.graphics.drawable.Drawable background() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(surface());
        drawable.setCornerRadius(dp(28));
        return drawable;
    }

    private android.graphics.drawable.Drawable icon(String packageName) {
        try {
            return AppCatalog.normalized(windowContext,
                    context.getPackageManager().getApplicationIcon(packageName));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Looks up a drawable by name in the module package and mutates it so tinting does not affect
     * other users of that drawable; any failure falls back to a platform icon.
     */
    private android.graphics.drawable.Drawable glyph(String name) {
        try {
            int resource = moduleContext.getResources().getIdentifier(name, "drawable", MODULE);
            android.graphics.drawable.Drawable drawable =
                    moduleContext.getDrawable(resource).mutate();
            // White for the code and torch-off glyphs, a dark tone for awake and torch-on, and the
            // theme accent for all others.
            drawable.setTint(switch (name) {
                case "ic_suggestion_otp", "ic_suggestion_torch_off" -> 0xffffffff;
                case "ic_suggestion_awake", "ic_suggestion_torch" -> 0xff302600;
                default -> color(android.R.attr.colorAccent, 0xff6750a4);
            });
            return drawable;
        } catch (RuntimeException ignored) {
            return context.getDrawable(android.R.drawable.ic_menu_compass);
        }
    }

    /**
     * Only packages with a launch intent count as installed, so apps without a launcher activity
     * are treated as absent.
     */
    private boolean installed(String packageName) {
        try {
            return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Listed candidates come first in fixed order, then any other installed app that handles a geo
     * view intent; duplicates are skipped and an immutable copy is returned.
     */
    private List<String> mapApps() {
        ArrayList<String> result = new ArrayList<>();
        for (String candidate : new String[]{
                "com.autonavi.minimap", "com.baidu.BaiduMap",
                "com.tencent.map", "com.google.android.apps.maps"}) {
            if (installed(candidate)) result.add(candidate);
        }
        Intent generic = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=place"));
        for (ResolveInfo info
                : context.getPackageManager().queryIntentActivities(generic, 0)) {
            if (!result.contains(info.activityInfo.packageName)
                    && installed(info.activityInfo.packageName))
                result.add(info.activityInfo.packageName);
        }
        return List.copyOf(result);
    }

    /**
     * Configured button size in dp, clamped to 32..80 with default 48.
     */
    private int buttonSize() {
        return Math.max(32, Math.min(80,
                settings.getInt("size", 48)));
    }

    /**
     * Centers an icon of the given fraction of the drawn size inside a touch box of at least 48
     * dp; for size 40 at density 2: (96 − 50) / 2 = 23 px padding.
     */
    private int buttonPadding(float fraction) {
        int drawn = buttonSize();
        return Math.round((dp(Math.max(48, drawn))
                - dp(drawn * fraction)) / 2f);
    }

    /**
     * Insets the circle so it shows at the configured size inside the 48 dp minimum box; sizes of
     * 48 or more need no frame and return the drawable itself.
     */
    private android.graphics.drawable.Drawable buttonBackground(
            android.graphics.drawable.Drawable drawable) {
        int frame = dp((Math.max(48, buttonSize())
                - buttonSize()) / 2f);
        return frame == 0 ? drawable
                : new InsetDrawable(drawable, frame);
    }

    /**
     * Creates a non-focusable button with haptic feedback, attaches drag-to-dismiss, and appends
     * it to the last row, starting a new row when that one is full.
     */
    private ImageView addButton(LinearLayout parent,
                                android.graphics.drawable.Drawable drawable, String description,
                                Runnable action, Runnable dismiss) {
        ImageView button = new ImageView(windowContext);
        button.setImageDrawable(drawable);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackground(buttonBackground(circle(surface())));
        int padding = buttonPadding(.625f);
        button.setPadding(padding, padding, padding, padding);
        button.setElevation(dp(4));
        button.setContentDescription(description);
        button.setFocusable(false);
        button.setClickable(true);
        button.setOnClickListener(view -> {
            view.performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM);
            action.run();
        });
        // Dragging a button away runs that offer's dismiss action and then rebuilds the window
        // without it.
        if (drag != null) drag.attach(button, () -> {
            dismiss.run();
            render();
        });

        int size = dp(Math.max(48, buttonSize()));
        int separation = dp(5);
        WindowMetrics metrics = wm.getCurrentWindowMetrics();
        Insets safe = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
        // Columns fit the usable width; for example 1080 px wide at density 2.5 with no insets:
        // (1080 − 75) / (25 + 120) = 6 buttons per row.
        int columns = Math.max(1,
                (metrics.getBounds().width() - safe.left - safe.right - dp(30))
                        / (dp(10) + size));

        // Rows are horizontal LinearLayouts stacked inside the vertical parent.
        LinearLayout row = parent.getChildCount() == 0 ? null
                : (LinearLayout) parent.getChildAt(parent.getChildCount() - 1);
        if (row == null || row.getChildCount() >= columns) {
            row = new LinearLayout(windowContext);
            parent.addView(row);
        }
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(size, size);
        parameters.setMargins(separation, separation, separation, separation);
        row.addView(button, parameters);
        return button;
    }

    /**
     * App icons fill a larger share of the button than glyphs, so the padding is recomputed with
     * fraction 0.75.
     */
    private ImageView addAppButton(LinearLayout parent,
                                   android.graphics.drawable.Drawable drawable,
                                   String description, Runnable action, Runnable dismiss) {
        ImageView button = addButton(parent, drawable, description, action, dismiss);
        int padding = buttonPadding(.75f);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }

    /**
     * Returns true only when the host takes over the proposal and a window is actually showing. A
     * null rotate clears any held proposal and returns false. Otherwise the first matching block
     * reason is recorded as a diagnostic: restoring, closed, no window manager, rotation disabled
     * or unread, a system panel, the map chooser, or a locked screen.
     */
    boolean rotationSuggestion(Runnable rotate, Runnable restore) {
        if (rotate == null) {
            rotationClick = null;
            rotationRestore = null;
            render();
            return false;
        }
        String rejection = rotationRestoring ? "正在恢复原生"
                : closed ? "宿主已关闭"
                : wm == null ? "窗口服务未就绪"
                : !enabled("rotate") ? "配置未启用或尚未读取"
                : systemOverlay ? "系统面板遮挡"
                : chooser ? "地图选择面板显示中"
                : locked() ? "锁屏或息屏" : null;
        if (rejection != null) {
            RotationDiagnostics.update("host", rejection);
            return false;
        }
        RotationDiagnostics.update("host", "正在接管SystemUI旋转建议");
        Diagnostics.event(context, "systemui", "rotation_proposed");
        rotationClick = rotate;
        rotationRestore = restore;
        render();
        // A failed render leaves no window, so the proposal is cleared again and the caller keeps
        // handling rotation.
        if (view != null) {
            Diagnostics.event(context, "systemui", "rotation_shown");
            return true;
        }
        Diagnostics.event(context, "systemui", "operation_failed");
        rotationClick = null;
        rotationRestore = null;
        return false;
    }

    /**
     * The proposal is consumed before running, so a second tap cannot rotate twice; the restore
     * runnable is dropped because the user accepted the rotation.
     */
    private void rotateScreen() {
        Runnable rotate = rotationClick;
        rotationClick = null;
        rotationRestore = null;
        if (rotate != null && enabled("rotate") && !locked()) {
            Diagnostics.event(context, "systemui", "rotation_clicked");
            try {
                rotate.run();
            } catch (RuntimeException ignored) {
                status("ROTATE_FAILED");
            }
        }
        render();
    }

    /**
     * Any runtime failure while building removes the window instead of leaving a partial one.
     */
    private void render() {
        try {
            renderContent();
        } catch (RuntimeException failure) {
            removeView();
            status("RENDER_UNAVAILABLE");
        }
    }

    /**
     * Order matters: prune first, then re-arm expire for each remaining deadline, then remove the
     * old window; when locked, the awake offer and lock end and nothing is shown.
     */
    private void renderContent() {
        if (closed || wm == null) return;
        prune();
        main.removeCallbacks(expire);
        // Math.max(1, …) keeps the delay positive when a deadline is due now.
        if (code != null) main.postDelayed(expire, Math.max(1, codeUntil - now()));
        if (link != null || mapText != null)
            main.postDelayed(expire, Math.max(1, contentUntil - now()));
        if (displayedSmsUntil > now()) main.postDelayed(expire, displayedSmsUntil - now());
        for (Notice notice : notices.values())
            main.postDelayed(expire, Math.max(1, notice.received + 60_000 - now()));
        if (torchUntil > now()) main.postDelayed(expire, torchUntil - now());
        if (bluetoothUntil > now()) main.postDelayed(expire, bluetoothUntil - now());
        if (awakeUntil > now()) main.postDelayed(expire, awakeUntil - now());
        // Removing before rebuilding keeps at most one suggestion window on screen.
        removeView();
        if (locked()) {
            awakeUntil = 0;
            releaseAwake();
            return;
        }
        // With the master switch off or a system panel covering the screen nothing is added,
        // though the expiry timers above still run.
        if (!settings.getBoolean("enabled") || systemOverlay) return;
        LinearLayout row = new LinearLayout(windowContext);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(settings.getBoolean("right")
                ? Gravity.RIGHT : Gravity.LEFT);
        int margin = dp(3);
        row.setPadding(margin, margin, margin, margin);
        // Chooser mode replaces every button with one row per map app from the list computed on
        // the last render.
        if (chooser && mapText != null) {
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(background());
            for (String packageName : maps) {
                LinearLayout item = new LinearLayout(windowContext);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setPadding(dp(14), dp(10), dp(14), dp(10));
                ImageView appIcon = new ImageView(windowContext);
                appIcon.setImageDrawable(icon(packageName));
                item.addView(appIcon, new LinearLayout.LayoutParams(dp(30), dp(30)));
                TextView label = new TextView(windowContext);
                try {
                    label.setText(context.getPackageManager().getApplicationLabel(
                            context.getPackageManager().getApplicationInfo(packageName, 0)));
                } catch (Exception ignored) { label.setText(packageName); }
                label.setTextColor(color(android.R.attr.textColorPrimary, 0xff000000));
                label.setTextSize(14);
                label.setPadding(dp(12), 0, 0, 0);
                item.addView(label);
                item.setOnClickListener(view -> {
                    view.performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM);
                    openMap(packageName);
                });
                row.addView(item, new LinearLayout.LayoutParams(dp(228), dp(50)));
            }
        } else {
            // A lit torch shows a turn-off button until dismissed; otherwise a turn-on button
            // shows only during torchUntil.
            boolean enabledByCamera = !litCameras.isEmpty();
            if (enabled("torch")
                    && (enabledByCamera ? !torchDismissed : torchUntil > now())) {
                ImageView torch = addButton(row,
                        glyph(enabledByCamera ? "ic_suggestion_torch" : "ic_suggestion_torch_off"),
                        enabledByCamera ? "关闭手电筒" : "打开手电筒", this::toggleTorch, () -> {
                            torchDismissed = true;
                            torchUntil = 0;
                        });
                paint(torch, SuggestionTones.tone(night(), 0xffb26a00, 0xffffb74d));
                // Disabled and dimmed while a torch request awaits confirmation.
                torch.setEnabled(requestedTorchMode == null);
                torch.setAlpha(requestedTorchMode == null ? 1f : .5f);
            }
            if (enabled("awake") && awakeUntil > now()) {
                ImageView awake = addButton(row, glyph("ic_suggestion_awake"), "本次保持屏幕常亮", () -> {
                    if (locked()) return;
                    // Acquired without timeout; the lock is released on screen off, lock,
                    // disabling awake, or close.
                    try { awakeLock.acquire(); awakeUntil = 0; render(); }
                    catch (RuntimeException ignored) {
                        Toast.makeText(context, "常亮暂不可用", Toast.LENGTH_SHORT).show();
                    }
                }, () -> awakeUntil = 0);
                paint(awake, SuggestionTones.tone(night(), 0xffc58a00, 0xffffd54f));
            }
            // The bluetooth button appears once per connection until it is used or dismissed, and
            // only if the configured target app is installed.
            String target = settings.getString("bluetooth_app", "");
            if (enabled("bluetooth") && audioConnected
                    && !bluetoothUsed && bluetoothUntil > now() && installed(target))
                addAppButton(row, icon(target), "打开蓝牙目标应用", () -> open(
                        context.getPackageManager().getLaunchIntentForPackage(target), target,
                        () -> { bluetoothUsed = true; render(); }), () -> bluetoothUsed = true);
            // The code button is hidden while digits are being typed in.
            if (enabled("otp") && code != null && !inputRunning) {
                ImageView otp = addButton(row, glyph("ic_suggestion_otp"),
                        inputRunning ? "正在逐位填入验证码" : "逐位填入验证码", this::input, () -> {
                            code = null;
                            smsBody = null;
                            displayedSmsBody = null;
                            displayedSmsUntil = 0;
                        });
                paint(otp, SuggestionTones.tone(night(), 0xff00897b, 0xff4db6ac));
                otp.setEnabled(!inputRunning);
                otp.setAlpha(inputRunning ? .5f : 1f);
                // Captures the render generation so a draw callback from a window already replaced
                // does nothing.
                final int generation = renderGeneration;
                // Once the code button is really on screen, remember the shown SMS and hide its notification
                row.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
                    boolean scheduled;
                    @Override public void onDraw() {
                        if (scheduled) return;
                        scheduled = true;
                        main.post(() -> {
                            if (row.getViewTreeObserver().isAlive())
                                row.getViewTreeObserver().removeOnDrawListener(this);
                            if (generation != renderGeneration || view != row
                                    || !otp.isShown()) return;
                            if (smsBody != null) {
                                displayedSmsBody = smsBody;
                                // The shown body stays eligible for hiding notifications until the
                                // code expires, at most 60 s; a code expiring in 45 s gives 45 s.
                                displayedSmsUntil = Math.min(codeUntil, now() + 60_000);
                                main.postDelayed(expire, Math.max(1,
                                        displayedSmsUntil - now()));
                            }
                            hideMatchedNotice();
                        });
                    }
                });
            }
            // Tokens open the app's launch intent, links open the URL restricted to that app; on
            // success the link is cleared only if it has not changed since the tap.
            if (enabled("links")) {
                SuggestionRules.Link current = link;
                if (current != null && installed(current.packageName()))
                    addAppButton(row, icon(current.packageName()),
                            current.token() ? "打开应用识别分享口令" : "打开分享链接", () -> open(
                                    current.token()
                                            ? context.getPackageManager()
                                            .getLaunchIntentForPackage(current.packageName())
                                            : new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(current.value())).setPackage(current.packageName()),
                                    current.packageName(), () -> {
                                        if (Objects.equals(this.link, current)) this.link = null;
                                        render();
                                    }), () -> link = null);
            }
            // The map app list is recomputed on every render; a single app gets a direct button,
            // several get a button that opens the chooser.
            if (enabled("maps") && mapText != null
                    && !(maps = mapApps()).isEmpty()) {
                if (maps.size() == 1)
                    addAppButton(row, icon(maps.get(0)), "用地图搜索地点", () -> openMap(maps.get(0)),
                            () -> { mapText = null; chooser = false; });
                else paint(addButton(row, glyph("ic_suggestion_navigation"), "用地图搜索地点",
                        () -> { chooser = true; render(); }, () -> {
                            mapText = null;
                            chooser = false;
                        }), SuggestionTones.tone(night(), 0xff2e7d32, 0xff81c784));
            }
            // The rotate button shows only while a proposal from rotationSuggestion is held.
            if (enabled("rotate") && rotationClick != null)
                paint(addButton(row, glyph("ic_suggestion_rotate"), "旋转屏幕",
                        this::rotateScreen, () -> {
                            rotationClick = null;
                            rotationRestore = null;
                        }), SuggestionTones.tone(night(), 0xff00639b, 0xff8ecdf8));
        }
        // With no buttons no window is added.
        if (row.getChildCount() == 0) return;
        // With FLAG_WATCH_OUTSIDE_TOUCH a touch outside the window closes the map chooser;
        // returning false leaves the event unconsumed.
        row.setOnTouchListener((ignored, event) -> {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_OUTSIDE && chooser) {
                chooser = false;
                render();
            }
            return false;
        });
        // Not focusable, so the keyboard stays with the app below, and not touch-modal, so touches
        // outside reach other windows.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // Anchored to the bottom left or right corner, so x and y are offsets from that corner.
        params.gravity = (settings.getBoolean("right")
                ? Gravity.RIGHT : Gravity.LEFT) | Gravity.BOTTOM;
        // No automatic inset fitting; the offsets below account for bars and the input method
        // themselves.
        params.setFitInsetsTypes(0);
        params.windowAnimations = 0;
        params.setTitle("NativeComplements-suggestions");
        SystemUiHost.trust(params);
        WindowMetrics metrics = wm.getCurrentWindowMetrics();
        android.graphics.Rect screen = metrics.getBounds();
        Insets safe = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
        params.x = (settings.getBoolean("right") ? safe.right : safe.left)
                + dp(12);
        // Lifts the window above the navigation bar or cutout and above the input method; for
        // screen bottom 2400 and imeTop 1500 the obstacle is 900 px, plus 12 dp.
        int bottomObstacle = Math.max(safe.bottom,
                imeTop == Integer.MAX_VALUE ? 0 : Math.max(0, screen.bottom - imeTop));
        params.y = bottomObstacle + dp(12);
        try {
            // view is set before addView and reset on failure, so removeView only removes a window
            // that was added.
            view = row;
            wm.addView(row, params);
            if (rotationClick != null) RotationDiagnostics.update("window", "模块旋转按钮窗口已添加");
        } catch (RuntimeException failure) {
            view = null;
            RotationDiagnostics.update("window",
                    "窗口添加失败: " + failure.getClass().getSimpleName());
            status("OVERLAY_UNAVAILABLE");
        }
    }

    /**
     * Skipped when locked or while another windowed open is pending. In window mode the intent
     * goes to Wire with a result receiver and a 15 s timeout that bumps openGeneration so a late
     * result is ignored; otherwise the activity starts directly.
     */
    private void open(Intent target, String targetPackage, Runnable completion) {
        if (target == null || locked() || opening) return;
        try {
            Intent wrapped = new Intent(target).setPackage(targetPackage)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An intent that resolves to no activity is sent to the catch block, which shows a
            // toast.
            if (wrapped.resolveActivity(context.getPackageManager()) == null) throw new IllegalStateException();
            if (settings.getBoolean("window")) {
                // If Config reports itself disabled, a toast is shown and nothing is opened.
                if (!new Config(context).enabled()) {
                    Toast.makeText(context, "请开启小窗控制，或关闭建议中的小窗打开",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                opening = true;
                final int generation = ++openGeneration;
                ResultReceiver result = new ResultReceiver(main) {
                    @Override protected void onReceiveResult(int state, Bundle ignored) {
                        if (closed || generation != openGeneration || !opening) return;
                        opening = false;
                        // A result state of 1 means success and runs the completion; any other
                        // state shows a retry toast and re-renders.
                        if (state == 1) {
                            chooser = false;
                            completion.run();
                        } else {
                            Toast.makeText(context, "打开未完成，请重试", Toast.LENGTH_SHORT).show();
                            render();
                        }
                    }
                };
                Wire.openIntent(context, targetPackage, wrapped, result);
                main.postDelayed(() -> {
                    if (closed || !opening || generation != openGeneration) return;
                    opening = false;
                    openGeneration++;
                    Toast.makeText(context, "打开超时，请重试", Toast.LENGTH_SHORT).show();
                    render();
                }, 15_000);
                return;
            }
            context.startActivity(wrapped);
            chooser = false;
            completion.run();
        } catch (Exception failure) {
            // Clearing opening and bumping the generation makes any result still pending for this
            // attempt ignored.
            opening = false;
            openGeneration++;
            Toast.makeText(context, "目标应用暂不支持此入口", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The map text is captured first so completion clears it only if unchanged. A text with both a
     * URL and a known owner opens that URL; otherwise it becomes a geo search query for the chosen
     * package.
     */
    private void openMap(String packageName) {
        final String request = mapText;
        if (request == null) return;
        String owner = SuggestionRules.mapOwner(request);
        String shared = SuggestionRules.firstUrl(request);
        Intent target = shared == null || owner == null
                ? new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(request)))
                .setPackage(packageName)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(shared)).setPackage(packageName);
        // A shared link opened in a non-owner app that cannot handle it shows a toast instead.
        if (shared != null && owner != null && !owner.equals(packageName)
                && target.resolveActivity(context.getPackageManager()) == null) {
            Toast.makeText(context, "请使用分享链接对应的地图应用", Toast.LENGTH_SHORT).show();
            return;
        }
        open(target, packageName, () -> {
            if (Objects.equals(mapText, request)) mapText = null;
            chooser = false;
            render();
        });
    }

    /**
     * Runs only with an unexpired code, while unlocked and no other input is running; the button
     * hides during input. Success clears the code if it is still the one typed; failure shows a
     * toast; a 12 s timeout ends the attempt.
     */
    private void input() {
        if (inputRunning || code == null || codeUntil <= now() || locked()) return;
        inputRunning = true;
        final String digits = code;
        final int generation = ++inputGeneration;
        render();
        ResultReceiver result = new ResultReceiver(main) {
            @Override protected void onReceiveResult(int state, Bundle ignored) {
                if (closed || generation != inputGeneration || !inputRunning) return;
                inputRunning = false;
                if (state == 1 && Objects.equals(code, digits)) {
                    code = null;
                    smsBody = null;
                } else if (state != 1) {
                    Toast.makeText(context, "输入已停止，请确认目标输入框与键盘", Toast.LENGTH_SHORT).show();
                }
                render();
            }
        };
        // The per-digit delay comes from settings with default 100; its unit is defined by Wire.
        Wire.inputDigits(context, digits, settings.getInt("delay", 100), result);
        main.postDelayed(() -> {
            if (closed || !inputRunning || generation != inputGeneration) return;
            inputRunning = false;
            inputGeneration++;
            render();
            Toast.makeText(context, "输入服务未响应，请检查模块后端", Toast.LENGTH_SHORT).show();
        }, 12_000);
    }

    /**
     * Only one request at a time. Turning on uses the last camera seen lit, turning off uses any
     * lit camera; with no known camera nothing happens. A 1.5 s timeout clears the pending state
     * if no confirmation arrives.
     */
    private void toggleTorch() {
        if (requestedTorchMode != null) return;
        boolean enable = litCameras.isEmpty();
        String camera = enable ? lastTorchCamera : litCameras.iterator().next();
        if (camera == null) return;
        try {
            requestedTorchCamera = camera;
            requestedTorchMode = enable;
            torchDismissed = false;
            cameras.setTorchMode(camera, enable);
            render();
            main.postDelayed(() -> {
                if (!camera.equals(requestedTorchCamera)) return;
                requestedTorchCamera = null;
                requestedTorchMode = null;
                render();
            }, 1_500);
        } catch (Exception ignored) {
            requestedTorchCamera = null;
            requestedTorchMode = null;
            Toast.makeText(context, "手电筒暂不可操作", Toast.LENGTH_SHORT).show();
            render();
        }
    }

    /**
     * Releases only a held lock; exceptions from release are ignored.
     */
    private void releaseAwake() {
        if (awakeLock != null && awakeLock.isHeld()) {
            try { awakeLock.release(); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Cancels any drag and bumps renderGeneration even without a window, so pending draw callbacks
     * from the old window do nothing.
     */
    private void removeView() {
        if (drag != null) drag.cancel();
        renderGeneration++;
        if (view == null) return;
        try { wm.removeViewImmediate(view); } catch (RuntimeException ignored) {}
        view = null;
    }

    @Override public void onConfigurationChanged(android.content.res.Configuration config) { render(); }
    @Override public void onLowMemory() {}

    /**
     * closed is set first so queued work and callbacks return early. Rotation is restored and then
     * published as disabled, pending main-thread posts are removed, the worker is interrupted, and
     * listeners and the receiver are unregistered.
     */
    @Override public void close() {
        closed = true;
        restoreRotation();
        publishRotationSettings();
        releaseAwake();
        removeView();
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        if (registered) {
            context.unregisterReceiver(receiver);
            context.unregisterComponentCallbacks(this);
        }
        if (clipboard != null) clipboard.removePrimaryClipChangedListener(clipListener);
        if (cameras != null) cameras.unregisterTorchCallback(torchCallback);
        if (audio != null) audio.unregisterAudioDeviceCallback(audioCallback);
        code = mapText = null;
        link = null;
        smsBody = displayedSmsBody = null;
        notices.clear();
    }

    /**
     * One remembered SMS notification: the listener that can cancel it, its key, bounded text and
     * elapsedRealtime receive time.
     */
    private record Notice(NotificationListenerService source, String key, String body, long received) {}
}
