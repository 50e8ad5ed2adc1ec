/*
 * Keeps a set of invisible, touch-consuming overlay windows on the default display matching the
 * strips computed by EdgeTouchGeometry. All mutable state except closed, activeRects and state is
 * touched only on the main looper; the constructor, setters, receiver, listeners and close all
 * post there. Settings come from a content provider call made on the single worker thread, and the
 * result is posted back before rebuild runs. rebuild checks settings, environment, screen,
 * keyguard and window conditions, and then either removes every window with a reason in state or
 * recreates the windows when the computed rects differ. Windows appear only after setEnvironment
 * has been called at least once.
 */
package dev.local.sunwindowdemo.features.edgetouch;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EdgeTouchHost implements ComponentCallbacks, AutoCloseable {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ArrayList<View> windows = new ArrayList<>();
    private final Paint regionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Volatile because close sets it on the caller's thread while posted tasks read it on main.
     */
    private volatile boolean closed;
    private Context windowContext;
    private WindowManager wm;
    private Method trustOverlay;
    private Bundle settings;
    private boolean environmentReady;
    private boolean systemOverlay;
    private boolean imeVisible;
    private boolean showRegions;
    private boolean registered;
    private boolean initialized;
    /**
     * Replaced wholesale, never mutated, so blocks and blockingRects can read it from any thread
     * without locking.
     */
    private volatile int[] activeRects = new int[0];
    private volatile String state = "starting";
    /**
     * Holds the last copy passed to setProtectedRects, in the same quadruple layout
     * EdgeTouchGeometry expects.
     */
    private int[] protectedRects = new int[0];

    /**
     * Kept as a single instance so removeCallbacks can cancel a pending retry before a new one is
     * scheduled.
     */
    private final Runnable retrySettings = this::loadSettings;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiveContext, Intent intent) {
            if (EdgeTouchStore.CHANGED.equals(intent.getAction())) {
                try {
                    // A settings-changed broadcast is honoured only when its sending uid matches
                    // the uid of the package that publishes the settings; EdgeTouchStore.changed
                    // opts in to sharing its identity, which this check needs. Any lookup failure
                    // drops the broadcast.
                    int sender = getSentFromUid();
                    int trusted = context.getPackageManager()
                            .getApplicationInfo("dev.nativecomplements.module", 0).uid;
                    if (sender != trusted) return;
                } catch (Exception ignored) {
                    return;
                }
                loadSettings();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // Screen off tears windows down at once; screen on and user present fall through
                // to rebuild, which rechecks interactivity and keyguard.
                removeWindows();
                state = "screen_off";
            } else {
                rebuild();
            }
        }
    };

    private final DisplayManager.DisplayListener displayListener =
            new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            // Only the default display matters because windowContext is bound to it in initialize.
            if (displayId == Display.DEFAULT_DISPLAY) removeWindows();
        }

        @Override
        public void onDisplayChanged(int displayId) {
            if (displayId == Display.DEFAULT_DISPLAY) {
                // Windows are removed immediately and the rebuild is queued behind any work
                // already posted to main.
                removeWindows();
                main.post(EdgeTouchHost.this::rebuild);
            }
        }
    };

    public EdgeTouchHost(Context context) {
        this.context = context.getApplicationContext();
        main.post(this::initialize);
    }

    public void setEnvironment(boolean systemOverlay, boolean imeVisible) {
        // The first call always rebuilds because environmentReady starts false; later calls
        // rebuild only when a flag actually changes.
        main.post(() -> {
            if (closed) return;
            boolean changed = !environmentReady ||
                    this.systemOverlay != systemOverlay ||
                    this.imeVisible != imeVisible;
            environmentReady = true;
            this.systemOverlay = systemOverlay;
            this.imeVisible = imeVisible;
            if (changed) rebuild();
        });
    }

    public void setProtectedRects(int[] rects) {
        // Cloned on the caller's thread, so later changes to the caller's array don't reach the
        // main-thread copy; an identical array is ignored to avoid recreating windows.
        int[] copy = rects != null ? rects.clone() : new int[0];
        main.post(() -> {
            if (closed || Arrays.equals(protectedRects, copy)) return;
            protectedRects = copy;
            rebuild();
        });
    }

    public boolean blocks(float x, float y) {
        // Reads the volatile field once, so the loop sees one consistent array even if rebuild
        // replaces it meanwhile.
        int[] rects = activeRects;
        for (int index = 0; index < rects.length; index += 4) {
            // Containment is half-open: with strip 0, 280, 22, 1720, x 21.9 is blocked but x 22 is
            // not.
            if (
                    x >= rects[index] &&
                    y >= rects[index + 1] &&
                    x < rects[index + 2] &&
                    y < rects[index + 3]
            ) return true;
        }
        return false;
    }

    public int[] blockingRects() {
        return activeRects.clone();
    }

    public String state() {
        return state;
    }

    private void initialize() {
        if (closed) return;
        try {
            Display display = context.getSystemService(DisplayManager.class)
                    .getDisplay(Display.DEFAULT_DISPLAY);
            if (display == null) throw new IllegalStateException("default display missing");
            windowContext = context.createDisplayContext(display)
                    .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
            wm = windowContext.getSystemService(WindowManager.class);
            // The reflective call is tried once on throwaway params, so a missing or inaccessible
            // method fails here, marking the host unavailable, rather than during every rebuild.
            trustOverlay = WindowManager.LayoutParams.class.getDeclaredMethod("setTrustedOverlay");
            trustOverlay.invoke(new WindowManager.LayoutParams());

            IntentFilter filter = new IntentFilter(EdgeTouchStore.CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // The receiver is delivered on main and exported so the settings broadcast from the
            // other package can arrive.
            context.registerReceiver(receiver, filter, null, main, Context.RECEIVER_EXPORTED);
            registered = true;
            context.registerComponentCallbacks(this);
            context.getSystemService(DisplayManager.class).registerDisplayListener(
                    displayListener,
                    main
            );
            // Must be set before loadSettings, because rebuild returns early until initialization
            // has completed.
            initialized = true;
            loadSettings();
        } catch (Exception error) {
            state = "unavailable";
            removeWindows();
            Log.e("NativeComplements", "EDGE_TOUCH_INIT_FAILED", error);
        }
    }

    private void loadSettings() {
        if (closed) return;
        // Cancels any pending retry so only one retry chain runs at a time.
        main.removeCallbacks(retrySettings);
        worker.execute(() -> {
            try {
                Bundle loaded = context.getContentResolver().call(
                        Uri.parse("content://dev.nativecomplements.module.edgetouch"),
                        "read",
                        null,
                        null
                );
                // A null bundle is treated like a failed call, so it also leads to the retry path.
                if (loaded == null) throw new IllegalStateException("empty edge touch settings");
                main.post(() -> {
                    if (closed) return;
                    settings = loaded;
                    rebuild();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (closed) return;
                    settings = null;
                    removeWindows();
                    state = "settings_unavailable";
                    // Retries every 3000 ms until a read succeeds or the host is closed.
                    main.postDelayed(retrySettings, 3000);
                });
                Log.w("NativeComplements", "EDGE_TOUCH_SETTINGS_FAILED", error);
            }
        });
    }

    private void rebuild() {
        if (closed || !initialized) return;
        String inactive = null;
        // The first matching reason wins and becomes state; for example, settings present but
        // disabled reports disabled even while the screen is off.
        if (settings == null) {
            inactive = "settings_unavailable";
        } else if (!settings.getBoolean("enabled", false)) {
            inactive = "disabled";
        } else if (!environmentReady) {
            inactive = "waiting_environment";
        } else if (!context.getSystemService(PowerManager.class).isInteractive()) {
            inactive = "screen_off";
        } else if (context.getSystemService(KeyguardManager.class).isKeyguardLocked()) {
            inactive = "locked";
        } else if (systemOverlay) {
            inactive = "system_overlay";
        } else if (imeVisible) {
            inactive = "keyboard";
        }
        if (inactive != null) {
            removeWindows();
            state = inactive;
            return;
        }
        try {
            WindowMetrics metrics = wm.getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            // Insets are taken ignoring visibility, so hidden bars and the cutout still keep the
            // band away from those edges.
            Insets bars = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
            );
            boolean regions = settings.getBoolean("show_regions", false);
            // Existing windows are kept when rects are unchanged, so a toggle of show_regions must
            // redraw them here.
            if (showRegions != regions) {
                showRegions = regions;
                for (View window : windows) window.invalidate();
            }
            int[] rects = EdgeTouchGeometry.build(
                    bounds.width(),
                    bounds.height(),
                    bars.top,
                    bars.bottom,
                    windowContext.getResources().getDisplayMetrics().density,
                    settings.getBoolean("left_enabled", true),
                    settings.getBoolean("right_enabled", true),
                    settings.getInt("left_width_dp", 8),
                    settings.getInt("right_width_dp", 8),
                    settings.getInt("height_percent", 80),
                    settings.getInt("position_percent", 50),
                    protectedRects
            );
            // Equal rects leave the current windows in place; only state is refreshed.
            if (Arrays.equals(activeRects, rects)) {
                state = rects.length == 0 ? "no_regions" : "active";
                return;
            }
            // All windows are recreated rather than patched, so windows always matches activeRects
            // one to one.
            removeWindows();
            for (int index = 0; index < rects.length; index += 4) {
                int x = rects[index];
                int y = rects[index + 1];
                int width = rects[index + 2] - x;
                int height = rects[index + 3] - y;
                View view = new View(windowContext) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        super.onDraw(canvas);
                        // Draws only when show_regions is on; otherwise the window stays fully
                        // transparent but still takes touches.
                        if (!showRegions) return;
                        regionPaint.setStyle(Paint.Style.FILL);
                        regionPaint.setColor(0x336750A4);
                        canvas.drawRect(0, 0, getWidth(), getHeight(), regionPaint);
                        // The stroke is about 1 dp but never wider than the view, and it is inset
                        // by half its width so it stays inside the bounds; at density 2.75 and
                        // width 22 the stroke is 2.75 and the inset 1.375.
                        float stroke = Math.min(
                                getWidth(),
                                Math.max(1f, getResources().getDisplayMetrics().density)
                        );
                        float inset = stroke / 2f;
                        regionPaint.setStyle(Paint.Style.STROKE);
                        regionPaint.setStrokeWidth(stroke);
                        regionPaint.setColor(0xB39A82DB);
                        canvas.drawRect(
                                inset,
                                inset,
                                getWidth() - inset,
                                getHeight() - inset,
                                regionPaint
                        );
                    }

                    @Override
                    public boolean onTouchEvent(MotionEvent event) {
                        // Consuming every event is what makes the strip block touches from
                        // reaching the content beneath.
                        return true;
                    }
                };
                view.setWillNotDraw(false);
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                view.setFilterTouchesWhenObscured(false);
                // After each layout the whole view is excluded from system gestures, so swipes
                // starting in the strip are not taken as system edge gestures.
                view.addOnLayoutChangeListener((changed, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        changed.setSystemGestureExclusionRects(
                                List.of(new Rect(0, 0, right - left, bottom - top))
                        )
                );
                // Not focusable and not touch modal, so input outside the strip still goes to the
                // windows below it.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        width,
                        height,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                        PixelFormat.TRANSLUCENT
                );
                // With TOP|LEFT gravity, x and y are absolute screen offsets; zero fit-insets
                // types and cutout mode ALWAYS keep the system from shifting the window away from
                // those offsets.
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.x = x;
                params.y = y;
                params.setFitInsetsTypes(0);
                params.windowAnimations = 0;
                params.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                params.setTitle("NativeComplements-edge-touch-" + (index / 4));
                // The same reflective method checked in initialize is applied to each window's
                // params.
                trustOverlay.invoke(params);
                wm.addView(view, params);
                windows.add(view);
            }
            // Published only after every window was added; a failure partway through goes to the
            // catch, which removes whatever was added.
            activeRects = rects;
            state = rects.length == 0 ? "no_regions" : "active";
        } catch (Exception error) {
            removeWindows();
            state = "unavailable";
            Log.e("NativeComplements", "EDGE_TOUCH_WINDOWS_FAILED", error);
        }
    }

    private void removeWindows() {
        // Cleared first, so blocks returns false as soon as teardown starts.
        activeRects = new int[0];
        if (wm != null) {
            for (View window : windows) {
                try {
                    // Errors are ignored so that one failed removal doesn't stop the others; the
                    // list is cleared regardless.
                    wm.removeViewImmediate(window);
                } catch (RuntimeException ignored) {
                }
            }
        }
        windows.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // ComponentCallbacks may be called off main, so the work is posted there like all other
        // window changes.
        main.post(() -> {
            removeWindows();
            rebuild();
        });
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void close() {
        // Set at once so any task already queued returns early; the teardown itself runs on main
        // after those tasks.
        closed = true;
        main.post(() -> {
            main.removeCallbacks(retrySettings);
            removeWindows();
            if (registered) {
                try {
                    context.unregisterReceiver(receiver);
                } catch (RuntimeException ignored) {
                }
                registered = false;
            }
            context.unregisterComponentCallbacks(this);
            context.getSystemService(DisplayManager.class).unregisterDisplayListener(
                    displayListener
            );
            // shutdownNow interrupts a settings read still in flight; any result it posts
            // afterwards is dropped by the closed check.
            worker.shutdownNow();
            state = "closed";
        });
    }
}
