/*
 * Keeps a set of overlay windows that sit over and around a floating app window, and turns touches
 * on them into named operations passed to Wire.control along with the current token and task id.
 * update() reads state intents, drops stale or malformed ones, rebuilds the six windows when the
 * token or task changes, then hides them or lays them out. build() attaches the gesture handlers,
 * and layout() and rect() place each window against display insets and the IME top. Drag handlers
 * share motion fields that postMotion batches into one Choreographer frame, where flushMotion
 * sends only the newest operation. A dismiss target during mini drags and a two-button menu inside
 * the mini surface are created on demand and removed by hideDismiss, hideMenu or hide().
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Gesture state lives in fields shared by every listener created in build(), so the cancel and
 * stop helpers reset the same flags that the listeners test.
 */
final class WindowControls {
    /**
     * c is an overlay-type window context made from host, and every view and window here uses it;
     * host is kept only so changed() can notify it.
     */
    private final Context c, host;
    private final WindowManager wm;
    /**
     * views and params are parallel lists: entry i of one belongs to entry i of the other. add()
     * appends to both and hideViews() clears both.
     */
    private final List<View> views = new ArrayList<>();
    private final List<WindowManager.LayoutParams> params = new ArrayList<>();
    /**
     * token is null after hide(); listeners capture it when they are built and compare it on each
     * event, so handlers from an older build do nothing.
     */
    private String token, frame = "";
    /**
     * displayW and displayH are compared with fresh window bounds in update() to notice display
     * size changes before they are overwritten.
     */
    private int taskId = -1, displayW, displayH, logicalW, logicalH;
    /**
     * x, y, w and h are the window rectangle in overlay pixels; update() leaves them alone during
     * a local drag so the drag's own values are kept.
     */
    private float x, y, w, h, scale, normalScale = .75f;
    private boolean dragging, transitioning, fullTransition, muted, edgeHidden, appLandscape, landscape, systemBlocked,
            miniLarge, nativeHandle, inputPending;
    /**
     * Last zone returned by GestureMath; a haptic tick fires only when the zone changes to
     * something other than "normal".
     */
    private String scaleZone = "normal";
    private int barColor = -986382;
    /**
     * Starts below any sequence an intent can carry, since a missing extra defaults to 0 and 0 >
     * -1 is accepted.
     */
    private long sequence = -1;
    private float barAlpha = 1f;
    private final Choreographer frames = Choreographer.getInstance();
    /**
     * Stored once so that postFrameCallback and removeFrameCallback get the same instance; a fresh
     * method reference would be a different object and could not be removed.
     */
    private final Choreographer.FrameCallback motionFrame = this::motionFrame;
    /**
     * Keeps at most one frame callback posted at a time.
     */
    private boolean motionPosted;
    private String motionOp;
    /**
     * Pending motion values: each call to scheduleMotion overwrites them, so only the newest
     * reaches flushMotion.
     */
    private float motionScale, motionX, motionY;
    private final MiniMagnet miniMagnet = new MiniMagnet();
    /**
     * Non-null only while a mini drag is past touch slop; set when the drag starts and cleared by
     * stopMiniDrag.
     */
    private Geometry.Placement miniDragBase;
    private float miniDragX, miniDragY;
    /**
     * System.nanoTime base for the magnet; each frame advances it by the time since the previous
     * frame.
     */
    private long miniFrameTime;
    /**
     * imeTop starts at Integer.MAX_VALUE, so rect() clamps nothing until imeTop() is given a real
     * value.
     */
    private int hideHapticSide, imeTop = Integer.MAX_VALUE, edgeSide;
    private float edgeCenterY, edgeBarCenterX, edgeBarCenterY;
    private boolean edgeBarDragging;
    // 0 = none, 1 = dragging the hidden window out from the edge, 2 = dragging the edge bar after a long press
    private int edgeGesture;
    /**
     * Together with edgeHoldCallback, records the pending long-press runnable so clearEdgeHold can
     * remove it from the view it was posted on.
     */
    private View edgeHoldView;
    private Runnable edgeHoldCallback;

    WindowControls(Context host) {
        this.host = host;
        c = host.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        // Taking WindowManager from the overlay window context lets add() create
        // TYPE_APPLICATION_OVERLAY windows.
        wm = c.getSystemService(WindowManager.class);
    }

    /**
     * Converts dp to pixels and rounds, e.g. at density 2.75, dp(48) = round(132.0) = 132.
     */
    private int dp(float value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    void update(Intent intent) {
        // Only intents with protocol extra 16 are handled; anything else is ignored without
        // touching state.
        if (intent.getIntExtra("protocol", 0) != 16) return;
        long incoming = intent.getLongExtra("sequence", 0);
        // Drops any intent whose sequence is not newer: after 5, a repeat of 5 or a late 4 is
        // ignored.
        if (incoming <= sequence) return;
        sequence = incoming;
        // Any state other than "active" tears down all windows through hide().
        if (!"active".equals(intent.getStringExtra("state"))) {
            hide();
            return;
        }
        inputPending = intent.getBooleanExtra("inputPending", false);
        // Windows stay only while the app window is presented or still waits for input; otherwise
        // everything is removed.
        if (!intent.getBooleanExtra("presented", false) && !inputPending) {
            hide();
            return;
        }
        nativeHandle = intent.getBooleanExtra("nativeHandle", false);
        barColor = intent.getIntExtra("barColor", -986382);
        String nextFrame = intent.getStringExtra("frame");
        String nextToken = intent.getStringExtra("token");
        if (!Wire.validToken(nextToken)) return;
        float nextX = intent.getFloatExtra("x", 0), nextY = intent.getFloatExtra("y", 0),
                nextW = intent.getFloatExtra("width", 0), nextH = intent.getFloatExtra("height", 0);
        // Rejects NaN, infinite or non-positive geometry, e.g. a width of 0 returns here and keeps
        // the previous rectangle.
        if (!Float.isFinite(nextX) || !Float.isFinite(nextY) || !Float.isFinite(nextW)
                || !Float.isFinite(nextH) || nextW <= 0 || nextH <= 0) {
            return;
        }
        transitioning = intent.getBooleanExtra("transitioning", false);
        fullTransition = intent.getBooleanExtra("fullTransition", false);
        barAlpha = intent.getFloatExtra("barAlpha", 1f);
        // A transition that carries the handle lays out through the normal-frame branch, whatever
        // frame was requested.
        if (transitioning && intent.getBooleanExtra("transitionHandle", false)) {
            nextFrame = "normal";
        }
        // A new token, a new task id, or having no windows yet all force the windows to be created
        // again.
        boolean rebuild = !Objects.equals(token, nextToken)
                || taskId != intent.getIntExtra("taskId", -1)
                || views.isEmpty();
        if (rebuild) {
            // hide() clears token, so the new token must be assigned after it.
            hide();
            token = nextToken;
        }
        taskId = intent.getIntExtra("taskId", -1);
        // Read before displayW and displayH are updated, so the two checks below compare the old
        // display size with the new one.
        android.graphics.Rect bounds = wm.getCurrentWindowMetrics().getBounds();
        // Cancels an active mini drag when anything it was based on has changed: frame, edge
        // hiding, transition, block, display size, or logical size compared with the placement
        // captured at drag start.
        if (miniDragBase != null && (!"mini".equals(nextFrame) || intent.getBooleanExtra("edgeHidden", false)
                || transitioning || systemBlocked || bounds.width() != displayW || bounds.height() != displayH
                || intent.getIntExtra("logicalW", 1200) != miniDragBase.width()
                || intent.getIntExtra("logicalH", 2133) != miniDragBase.height())) {
            cancelMiniDrag();
        }
        // Same idea for edge gestures, which need the window to stay mini and edge-hidden on an
        // unchanged display and logical size.
        if (edgeGesture != 0 && (!"mini".equals(nextFrame) || !intent.getBooleanExtra("edgeHidden", false)
                || transitioning || systemBlocked || bounds.width() != displayW || bounds.height() != displayH
                || intent.getIntExtra("logicalW", 1200) != logicalW
                || intent.getIntExtra("logicalH", 2133) != logicalH)) {
            cancelEdgeDrag();
        }
        displayW = bounds.width(); displayH = bounds.height();
        frame = nextFrame;
        miniLarge = intent.getBooleanExtra("miniLarge", false);
        muted = intent.getBooleanExtra("muted", false);
        edgeHidden = intent.getBooleanExtra("edgeHidden", false);
        edgeSide = intent.getIntExtra("edgeSide", 1);
        // When the intent gives no edge center, the vertical center of the incoming window is
        // used.
        edgeCenterY = intent.getFloatExtra("edgeCenterY", nextY + nextH / 2);
        edgeBarDragging = intent.getBooleanExtra("edgeBarDragging", false);
        edgeBarCenterX = intent.getFloatExtra("edgeBarCenterX", 0);
        edgeBarCenterY = intent.getFloatExtra("edgeBarCenterY", edgeCenterY);
        // The menu is only valid on a visible mini window, so any other state removes it.
        if (!"mini".equals(frame) || edgeHidden || transitioning || systemBlocked) hideMenu();
        normalScale = intent.getFloatExtra("normalScale", .75f);
        appLandscape = intent.getBooleanExtra("appLandscape", false);
        // During a local drag that is not part of a transition, incoming geometry is skipped so
        // the window does not jump back under the finger.
        if (!dragging || transitioning) {
            x = nextX; y = nextY; w = nextW; h = nextH;
            scale = intent.getFloatExtra("scale", 1f);
        }
        logicalW = intent.getIntExtra("logicalW", 1200);
        logicalH = intent.getIntExtra("logicalH", 2133);
        // Orientation comes from the display bounds; appLandscape is a separate input used only in
        // scale math.
        landscape = bounds.width() > bounds.height();
        // Runs after all fields are set, so the new handlers capture the new token as their
        // expected value.
        if (rebuild) build();
        // Windows are hidden during a transition with no pending input or while blocked; otherwise
        // layout runs unless a drag is active, with one exception: the edge-bar drag (gesture 2),
        // whose position comes from the intent's edge-bar center.
        if ((transitioning && !inputPending) || systemBlocked) {
            for (View view : views) view.setVisibility(View.GONE);
            changed();
        } else if (!dragging || edgeGesture == 2) layout();
    }

    // Window order: 0 = mini window surface, 1-4 = close areas around the window, 5 = resize bar.
    private void build() {
        // Captured once per build; every handler below compares it with token and ignores events
        // after a rebuild or hide.
        String expected = token;
        // While edge-hidden, the mini surface draws a 4dp by 48dp pill. It is centered during a
        // bar drag; otherwise it sits 12dp in from the screen edge (at dp(12) for the left side,
        // at width - dp(16) for the right). Nothing is drawn while the window is dragged out
        // (gesture 1).
        ClearView mini = new ClearView() {
            final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(android.graphics.Canvas canvas) {
                super.onDraw(canvas);
                if (!edgeHidden || edgeGesture == 1) return;
                edgePaint.setColor(-986382);
                float left = edgeBarDragging
                        ? (getWidth() - dp(4)) / 2f
                        : edgeSide < 0 ? dp(12) : getWidth() - dp(16),
                        top = (getHeight() - dp(48)) / 2f;
                canvas.drawRoundRect(left, top, left + dp(4), top + dp(48), dp(2), dp(2), edgePaint);
            }
        };
        // Spoken description for accessibility services; it describes the mini-window gestures.
        mini.setContentDescription("迷你窗：单击还原，双击全屏，长按调整大小或静音，拖出侧边隐藏；侧边白条点击或向内拖动还原");
        // A single tap only counts once a double tap is ruled out; it closes an open menu, or else
        // asks for NORMAL. A double tap asks for FULL, and a long press toggles the menu.
        GestureDetector taps = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                if (Objects.equals(expected, token) && "mini".equals(frame)) {
                    if (menu != null) hideMenu();
                    else send("NORMAL", 0, 0, 0);
                }
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent event) {
                if (Objects.equals(expected, token) && "mini".equals(frame)) {
                    hideMenu();
                    send("FULL", 0, 0, 0);
                }
                return true;
            }
            @Override public void onLongPress(MotionEvent event) {
                if (Objects.equals(expected, token) && "mini".equals(frame) && !dragging && !transitioning && !systemBlocked) {
                    mini.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    if (menu == null) showMenu();
                    else hideMenu();
                }
            }
        });
        // Each touch takes one of two paths: edge-hidden touches, fixed at ACTION_DOWN by
        // edgeTouch, or ordinary mini-window taps and drags.
        mini.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY, baseX, baseY, endX, endY, barBaseX, barBaseY;
            boolean moving, edgeTouch, edgePressed, edgeMoving;
            View edgeView;
            Geometry.Placement basePlacement;
            // Runs after the long-press timeout if the finger is still down and has not started a
            // drag; it starts the bar drag (gesture 2) from the bar's current center.
            final Runnable edgeHold = () -> {
                clearEdgeHold();
                if (!edgePressed || edgeMoving || !edgeHidden || transitioning || systemBlocked
                        || !Objects.equals(expected, token)) return;
                edgeMoving = true;
                edgeGesture = 2;
                dragging = true;
                hideMenu();
                edgeView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                scheduleMotion("EDGE_BAR_DRAG", 0, barBaseX, barBaseY);
            };

            @Override public boolean onTouch(View view, MotionEvent event) {
                // Events for a stale token, a non-mini frame, a transition or a block are consumed
                // and do nothing, and any pending hold is dropped.
                if (!Objects.equals(expected, token) || !"mini".equals(frame)
                        || transitioning || systemBlocked) {
                    clearEdgeHold();
                    edgePressed = false;
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    clearEdgeHold();
                    edgePressed = edgeHidden;
                    edgeTouch = edgeHidden;
                    edgeMoving = false;
                    edgeView = view;
                    if (edgeHidden) {
                        downX = event.getRawX();
                        downY = event.getRawY();
                        endX = baseX = x;
                        endY = baseY = y;
                        basePlacement = new Geometry.Placement(logicalW, logicalH, scale, x, y);
                        WindowManager.LayoutParams value = params.get(0);
                        // barBaseX is the pill's center: the 4dp pill starts 12dp in from the
                        // edge, so its center is 14dp in; barBaseY is the window's vertical
                        // center.
                        barBaseX = value.x + (edgeSide < 0 ? dp(14) : value.width - dp(14));
                        barBaseY = value.y + value.height / 2f;
                        edgeHoldView = view;
                        edgeHoldCallback = edgeHold;
                        view.postDelayed(edgeHold, ViewConfiguration.getLongPressTimeout());
                        return true;
                    }
                }
                if (edgeTouch) {
                    float edgeDx = event.getRawX() - downX;
                    float edgeDy = event.getRawY() - downY;
                    float edgeSlop = ViewConfiguration.get(c).getScaledTouchSlop();
                    // edgeMoving is set but the gesture was reset from outside (for example by
                    // cancelEdgeDrag in update), so the rest of this touch is swallowed.
                    if (edgeMoving && edgeGesture == 0) {
                        clearEdgeHold();
                        edgePressed = false;
                        return true;
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        if (Math.hypot(edgeDx, edgeDy) > edgeSlop) clearEdgeHold();
                        // Only a drag toward the screen interior starts gesture 1. On the left
                        // side (edgeSide < 0) dx must be positive; on the right it must be
                        // negative, e.g. with slop 24, dx = -30 gives (-1)(-30) = 30 > 24.
                        if (!edgeMoving && (edgeSide < 0 ? 1 : -1) * edgeDx > edgeSlop) {
                            edgeMoving = true;
                            edgeGesture = 1;
                            dragging = true;
                            hideMenu();
                            edgeView.invalidate();
                            // Seeded with the side at the start position, so hideFeedback ticks
                            // only when the window leaves a hide side and then enters one again.
                            hideHapticSide = Geometry.hideSide(basePlacement, baseX, displayW);
                        }
                        if (edgeMoving) {
                            if (edgeGesture == 2) {
                                scheduleMotion("EDGE_BAR_DRAG", 0, barBaseX + edgeDx, barBaseY + edgeDy);
                            } else {
                                endX = baseX + edgeDx;
                                endY = baseY + edgeDy;
                                hideFeedback(edgeView, basePlacement, endX);
                                scheduleMotion("EDGE_DRAG", 0, endX, endY);
                            }
                        }
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        clearEdgeHold();
                        edgePressed = false;
                        if (edgeMoving) {
                            // UP commits the dock and CANCEL asks to revert. The final position is
                            // rebuilt from the same base the moves used.
                            boolean commit = event.getActionMasked() == MotionEvent.ACTION_UP;
                            boolean bar = edgeGesture == 2;
                            float finalX = (bar ? barBaseX : baseX) + edgeDx;
                            float finalY = (bar ? barBaseY : baseY) + edgeDy;
                            // stopEdgeDrag clears pending motion, so the send below does not flush
                            // a stale EDGE_DRAG frame ahead of the final operation.
                            stopEdgeDrag();
                            send(commit ? (bar ? "EDGE_BAR_DOCK" : "EDGE_DOCK")
                                    : "EDGE_DRAG_CANCEL",
                                    0, finalX, finalY);
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                                && Math.hypot(edgeDx, edgeDy) < edgeSlop) {
                            send("RESTORE_MINI", 0, 0, 0);
                        }
                    }
                    return true;
                }
                // Delivered because window 0 is created with FLAG_WATCH_OUTSIDE_TOUCH; a touch
                // elsewhere closes the menu.
                if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                    hideMenu();
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    moving = false;
                    dragging = false;
                    downX = event.getRawX(); downY = event.getRawY();
                    endX = baseX = x; endY = baseY = y;
                    basePlacement = new Geometry.Placement(logicalW, logicalH, scale, x, y);
                    taps.onTouchEvent(event);
                    return true;
                }
                // A drag was cancelled from outside while the finger was still down; the remaining
                // events are ignored.
                if (moving && miniDragBase == null) return true;
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // Crossing slop turns the touch into a drag. A synthetic CANCEL is fed to the
                    // tap detector so no tap or long press fires, the menu closes and the dismiss
                    // target appears.
                    if (!moving && Math.hypot(event.getRawX() - downX, event.getRawY() - downY)
                            > ViewConfiguration.get(c).getScaledTouchSlop()) {
                        moving = true;
                        dragging = true;
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        taps.onTouchEvent(cancel);
                        cancel.recycle();
                        hideMenu();
                        showDismiss();
                        miniDragBase = basePlacement;
                        miniMagnet.reset();
                        miniFrameTime = System.nanoTime();
                        hideHapticSide = 0;
                    }
                    if (moving) {
                        // The drag follows raw screen deltas from the DOWN point added to the
                        // window origin captured then.
                        endX = baseX + event.getRawX() - downX;
                        endY = baseY + event.getRawY() - downY;
                        updateMiniDrag(view, event.getRawX(), event.getRawY(), endX, endY);
                    } else taps.onTouchEvent(event);
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    if (moving) {
                        boolean commit = event.getActionMasked() == MotionEvent.ACTION_UP;
                        // On UP the magnet is updated once more with the release point, so
                        // latching reflects where the finger lifted.
                        if (commit) {
                            endX = baseX + event.getRawX() - downX;
                            endY = baseY + event.getRawY() - downY;
                            updateMiniDrag(view, event.getRawX(), event.getRawY(), endX, endY);
                        }
                        boolean close = commit && miniMagnet.latched();
                        if (close) {
                            // When closing, one last MINI_DRAG frame at the magnet position is
                            // sent before CLOSE.
                            prepareMiniMotion();
                            flushMotion();
                        }
                        stopMiniDrag();
                        // stopMiniDrag has already cleared pending motion, so only this final
                        // operation is sent.
                        send(close ? "CLOSE" : commit ? "DOCK" : "MINI_DRAG_CANCEL", 0, endX, endY);
                    } else taps.onTouchEvent(event);
                }
                return true;
            }
        });
        add(mini);
        // Four transparent close areas around the window. Config.doubleClose() is read on each
        // event, so which handler sends CLOSE follows the current setting without a rebuild.
        for (int i = 0; i < 4; i++) {
            ClearView gap = new ClearView();
            GestureDetector close = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onDown(MotionEvent event) { return true; }
                @Override public boolean onSingleTapUp(MotionEvent event) {
                    if (!new Config(c).doubleClose()) send("CLOSE", 0, 0, 0);
                    return true;
                }
                @Override public boolean onDoubleTap(MotionEvent event) {
                    if (new Config(c).doubleClose()) send("CLOSE", 0, 0, 0);
                    return true;
                }
            });
            gap.setOnTouchListener((view, event) -> {
                close.onTouchEvent(event);
                return true;
            });
            add(gap);
        }
        // The handle's alpha is clamped to 0..1 and scaled to 0..255, e.g. 1.3 gives 255 and -0.2
        // gives 0. Nothing is drawn when nativeHandle is set.
        ClearView bar = new ClearView() {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override protected void onDraw(android.graphics.Canvas canvas) {
                super.onDraw(canvas);
                p.setColor(barColor);
                p.setAlpha(Math.round(Math.max(0f, Math.min(1f, barAlpha)) * 255f));
                if (nativeHandle) return;
                MotionStyle.Bar style = MotionStyle.bar(scale);
                float length = dp(style.length()), thickness = dp(style.thickness()), margin = dp(style.margin()),
                        radius = thickness / 2;
                // In landscape the handle is a vertical pill at the left margin of the bar window;
                // in portrait it is a horizontal pill at the top margin.
                if (landscape) canvas.drawRoundRect(margin, (getHeight() - length) / 2, margin + thickness,
                        (getHeight() + length) / 2, radius, radius, p);
                else canvas.drawRoundRect((getWidth() - length) / 2, margin, (getWidth() + length) / 2,
                        margin + thickness, radius, radius, p);
            }
        };
        bar.setContentDescription("小窗缩放白条：向内推缩小，向外拉全屏");
        bar.setOnTouchListener(new View.OnTouchListener() {
            float start, startScale;
            int axis;

            @Override public boolean onTouch(View view, MotionEvent event) {
                // Parses as fullTransition || (transitioning && !inputPending). Touches are
                // ignored then, but UP and CANCEL still end the drag, restore the alpha and drop
                // pending motion.
                if (fullTransition || transitioning && !inputPending) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        dragging = false;
                        view.setAlpha(1f);
                        clearMotion();
                    }
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dragging = true;
                    // Scaling follows horizontal movement in landscape and vertical movement in
                    // portrait, measured against the matching logical size.
                    start = landscape ? event.getRawX() : event.getRawY();
                    startScale = scale;
                    scaleZone = landscape ? "normal" : GestureMath.release(scale, normalScale, appLandscape, landscape);
                    axis = landscape ? logicalW : logicalH;
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float delta = (landscape ? event.getRawX() : event.getRawY()) - start;
                    if (landscape) {
                        // In landscape the release zone depends on horizontal distance with a 48dp
                        // threshold. Entering a non-normal zone ticks, and the handle dims to 0.65
                        // outside "normal".
                        String zone = GestureMath.horizontalRelease(delta, dp(48));
                        if (!zone.equals(scaleZone)) {
                            scaleZone = zone;
                            if (!"normal".equals(zone))
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                        }
                        view.setAlpha("normal".equals(zone) ? 1f : .65f);
                        // Preview scale cap is the largest scale whose logical size fits the
                        // display less 8dp, e.g. at density 1 with 2400x1080 and 1200x2133:
                        // min(2392/1200, 1072/2133) ≈ 0.503.
                        float preview = Math.min(
                                (float) (displayW - dp(8)) / logicalW,
                                (float) (displayH - dp(8)) / logicalH);
                        sendMoveScale(GestureMath.horizontalScale(startScale, delta, dp(48), preview));
                    } else sendMoveScale(GestureMath.clampScale(
                            GestureMath.dragScale(startScale, delta, axis),
                            normalScale, appLandscape, landscape));
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    float delta = (landscape ? event.getRawX() : event.getRawY()) - start;
                    float finalScale = GestureMath.clampScale(
                            GestureMath.dragScale(startScale, delta, axis),
                            normalScale, appLandscape, landscape);
                    // Pending RESIZE frames are dropped so they cannot arrive after the final
                    // operation below.
                    frames.removeFrameCallback(motionFrame);
                    motionPosted = false; motionOp = null; dragging = false;
                    view.setAlpha(1f);
                    // Landscape release maps the zone to FULL, MINI or NORMAL. Portrait sends
                    // END_RESIZE directly with the clamped final scale.
                    if (landscape) {
                        String zone = GestureMath.horizontalRelease(delta, dp(48));
                        send("full".equals(zone) ? "FULL"
                                        : "mini".equals(zone) ? "MINI" : "NORMAL",
                                0, 0, 0);
                    } else if (token != null) Wire.control(c, "END_RESIZE", token, taskId, finalScale, 0, 0);
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    dragging = false;
                    view.setAlpha(1f);
                    frames.removeFrameCallback(motionFrame);
                    motionPosted = false; motionOp = null;
                    // A cancelled resize asks for NORMAL.
                    send("NORMAL", 0, 0, 0);
                }
                return true;
            }
        });
        add(bar);
    }

    /**
     * Coalesces requests: however many times this runs before the next frame, motionFrame runs
     * once.
     */
    private void postMotion() {
        if (motionPosted) return;
        motionPosted = true;
        frames.postFrameCallback(motionFrame);
    }

    /**
     * Advances the magnet by the nanoseconds since the last frame, recomputes the mini drag
     * position, sends it, and posts again while the magnet is still animating, even without new
     * touch events.
     */
    private void motionFrame(long time) {
        motionPosted = false;
        if (miniDragBase != null) {
            miniMagnet.advance(time - miniFrameTime);
            miniFrameTime = time;
            prepareMiniMotion();
        }
        flushMotion();
        if (miniDragBase != null && miniMagnet.animating()) postMotion();
    }

    private void scheduleMotion(String op, float nextScale, float nextX, float nextY) {
        motionOp = op; motionScale = nextScale; motionX = nextX; motionY = nextY;
        postMotion();
    }

    /**
     * Records the dragged origin, aims the magnet at the dismiss bounds using the raw finger
     * point, and updates the highlight. Hide-side ticks are only checked while not latched, so a
     * latched drag never ticks.
     */
    private void updateMiniDrag(View view, float rawX, float rawY, float nextX, float nextY) {
        miniDragX = nextX; miniDragY = nextY;
        miniMagnet.target(dismissBounds.left, dismissBounds.top, dismissBounds.right, dismissBounds.bottom, rawX, rawY);
        highlight(miniMagnet.latched());
        if (miniMagnet.latched()) hideHapticSide = 0;
        else hideFeedback(view, miniDragBase, nextX);
        postMotion();
    }

    /**
     * Ticks only when moving from no side to a side, e.g. the sequence 0, 1, 1, 0, -1 ticks at the
     * first 1 and at -1.
     */
    private void hideFeedback(View view, Geometry.Placement base, float nextX) {
        int side = Geometry.hideSide(base, nextX, displayW);
        if (side != 0 && hideHapticSide == 0)
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        hideHapticSide = side;
    }

    /**
     * Moves the window center toward the dismiss center by magnet progress; the scale slot carries
     * that progress. E.g. center 300, dismiss center 540, progress 0.5 gives 300 + 240 * 0.5 =
     * 420.
     */
    private void prepareMiniMotion() {
        if (miniDragBase == null) return;
        float progress = miniMagnet.progress();
        float centerX = miniDragX + miniDragBase.width() * miniDragBase.scale() / 2;
        float centerY = miniDragY + miniDragBase.height() * miniDragBase.scale() / 2;
        motionOp = "MINI_DRAG";
        motionScale = progress;
        motionX = centerX + (dismissBounds.exactCenterX() - centerX) * progress;
        motionY = centerY + (dismissBounds.exactCenterY() - centerY) * progress;
    }

    private void clearMotion() {
        frames.removeFrameCallback(motionFrame);
        motionPosted = false; motionOp = null;
    }

    /**
     * Resets the local mini drag and removes the dismiss target without sending anything;
     * cancelMiniDrag adds the message.
     */
    private void stopMiniDrag() {
        clearMotion();
        miniDragBase = null;
        miniMagnet.reset(); miniFrameTime = 0; hideHapticSide = 0; dragging = false;
        hideDismiss();
    }

    /**
     * Does nothing when no mini drag is active; otherwise it resets and reports MINI_DRAG_CANCEL
     * while token is still set.
     */
    private void cancelMiniDrag() {
        if (miniDragBase == null) return;
        stopMiniDrag();
        if (token != null) Wire.control(c, "MINI_DRAG_CANCEL", token, taskId, 0, 0, 0);
    }

    private void clearEdgeHold() {
        if (edgeHoldView != null && edgeHoldCallback != null)
            edgeHoldView.removeCallbacks(edgeHoldCallback);
        edgeHoldView = null; edgeHoldCallback = null;
    }

    /**
     * Resets local edge-gesture state only; callers send the closing operation.
     */
    private void stopEdgeDrag() {
        clearEdgeHold();
        clearMotion();
        edgeGesture = 0;
        hideHapticSide = 0; dragging = false; edgeBarDragging = false;
    }

    /**
     * Always removes a pending hold, even when no gesture has started, but only reports a cancel
     * for a started gesture.
     */
    private void cancelEdgeDrag() {
        clearEdgeHold();
        if (edgeGesture == 0) return;
        stopEdgeDrag();
        if (token != null) Wire.control(c, "EDGE_DRAG_CANCEL", token, taskId, 0, 0, 0);
    }

    /**
     * motionOp is cleared before sending, so each scheduled operation goes out at most once.
     */
    private void flushMotion() {
        String op = motionOp;
        if (op == null) return;
        motionOp = null;
        if (token != null) Wire.control(c, op, token, taskId, motionScale, motionX, motionY);
    }

    private void sendMove(String op, float nextX, float nextY) {
        scheduleMotion(op, 0, nextX, nextY);
    }

    /**
     * Resizes around a fixed center, e.g. x 100, w 600 gives center 400; scale 0.5 with logicalW
     * 1000 gives w 500 and x 150.
     */
    private void sendMoveScale(float value) {
        float cx = x + w / 2, cy = y + h / 2;
        scale = value; x = cx - (w = logicalW * scale) / 2; y = cy - (h = logicalH * scale) / 2;
        String zone = GestureMath.release(scale, normalScale, appLandscape, landscape);
        // Portrait zone ticks happen here, on the bar window (index 5); landscape zones are
        // handled in the bar listener.
        if (!landscape && !zone.equals(scaleZone)) {
            scaleZone = zone;
            if (!"normal".equals(zone) && views.size() > 5)
                views.get(5).performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        }
        barAlpha = 1f;
        scheduleMotion("RESIZE", scale, 0, 0);
    }

    /**
     * Flushes pending motion first, so the last scheduled move arrives before this operation.
     */
    private void send(String op, float value, float px, float py) {
        flushMotion();
        if (token != null) Wire.control(c, op, token, taskId, value, px, py);
    }

    private View dismiss;
    private boolean dismissEntered;
    /**
     * Screen rectangle of the dismiss target; empty whenever no dismiss window exists.
     */
    private final Rect dismissBounds = new Rect();

    /**
     * Windows start at 1x1 and get their real place from rect(). Only the first one, the mini
     * surface, watches outside touches and may extend into display cutouts.
     */
    private void add(View view) {
        WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        parameters.gravity = Gravity.TOP | Gravity.LEFT;
        parameters.setFitInsetsTypes(0);
        parameters.setTitle("NativeComplements-controls");
        parameters.dimAmount = 0f;
        parameters.windowAnimations = 0;
        if (views.isEmpty()) {
            parameters.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            parameters.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }
        SystemUiHost.trust(parameters);
        wm.addView(view, parameters);
        views.add(view);
        params.add(parameters);
    }

    /**
     * Clamps the rectangle to the display minus the chosen insets and the IME top, e.g. top 2000,
     * height 400, display height 2400, bottom inset 100, imeTop 1800 gives bottom 1800, so the
     * height is 0 and the view becomes GONE while its window stays 1x1.
     */
    private void rect(int index, float left, float top, float width, float height) {
        if (index >= views.size()) return;
        WindowManager.LayoutParams p = params.get(index);
        WindowMetrics metrics = layoutMetrics != null ? layoutMetrics : wm.getCurrentWindowMetrics();
        // The mini surface in mini frame ignores the cutout. System bars are avoided always in
        // portrait, and in landscape by every window except 0 and 5.
        int types = (index == 0 && "mini".equals(frame)) ? 0 : WindowInsets.Type.displayCutout();
        if (!landscape || index != 0 && index != 5) types |= WindowInsets.Type.systemBars();
        android.graphics.Insets insets = types == 0 ? android.graphics.Insets.NONE
                : metrics.getWindowInsets().getInsetsIgnoringVisibility(types);
        float right = Math.min(left + width, metrics.getBounds().width() - insets.right);
        float bottom = Math.min(top + height, Math.min(imeTop,
                metrics.getBounds().height() - insets.bottom));
        left = Math.max(left, insets.left);
        top = Math.max(top, insets.top);
        float visibleWidth = Math.max(0, right - left);
        float visibleHeight = Math.max(0, bottom - top);
        int nextX = Math.round(left), nextY = Math.round(top);
        int nextW = Math.max(1, Math.round(visibleWidth)), nextH = Math.max(1, Math.round(visibleHeight));
        View view = views.get(index);
        view.setVisibility(visibleWidth > 0 && visibleHeight > 0 ? View.VISIBLE : View.GONE);
        // The window manager is only updated when the position or size actually changed.
        if (p.x != nextX || p.y != nextY || p.width != nextW || p.height != nextH) {
            p.x = nextX; p.y = nextY; p.width = nextW; p.height = nextH;
            wm.updateViewLayout(view, p);
        }
    }

    /**
     * Set at each layout() and reused by later rect() calls, so one layout pass sees a single
     * metrics snapshot.
     */
    private WindowMetrics layoutMetrics;

    private void layout() {
        if (systemBlocked) {
            for (View view : views) view.setVisibility(View.GONE);
            changed(); return;
        }
        WindowMetrics metrics = layoutMetrics = wm.getCurrentWindowMetrics();
        android.graphics.Rect bounds = metrics.getBounds();
        if ("mini".equals(frame)) {
            // In mini frame only the surface window is used; the close areas and the bar are
            // hidden.
            for (int i = 1; i < views.size(); i++) views.get(i).setVisibility(View.GONE);
            if (edgeHidden) {
                // The edge grip is 48dp by 104dp. It follows the bar center while dragged,
                // otherwise it sits against the chosen side, centered on edgeCenterY and clamped
                // into the insets, e.g. edgeCenterY 50 with top inset 80 gives top 80.
                android.graphics.Insets insets = landscape ? android.graphics.Insets.NONE
                        : metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                int grip = dp(48), height = dp(104);
                if (edgeBarDragging) rect(0, edgeBarCenterX - grip / 2f, edgeBarCenterY - height / 2f,
                        grip, height);
                else rect(0, edgeSide < 0 ? insets.left : bounds.width() - insets.right - grip,
                        Math.max(insets.top, Math.min(edgeCenterY - height / 2,
                                bounds.height() - insets.bottom - height)), grip, height);
                // Local coordinates covering the whole grip, so system edge gestures do not take
                // swipes that start on it.
                views.get(0).setSystemGestureExclusionRects(List.of(new Rect(0, 0, grip, height)));
                views.get(0).invalidate();
            } else {
                views.get(0).setSystemGestureExclusionRects(List.of());
                rect(0, x, y, w, h);
                views.get(0).invalidate();
                // Runs after rect(0), so the menu is sized from the window's new parameters.
                layoutMenu();
            }
            changed(); return;
        }
        // In normal frame the surface window only stays visible while input is pending.
        if (inputPending) {
            views.get(0).setSystemGestureExclusionRects(List.of());
            rect(0, x, y, w, h);
        } else if (!views.isEmpty()) views.get(0).setVisibility(View.GONE);
        String gap = new Config(c).doubleClose() ? "双击空白处关闭小窗" : "单击空白处关闭小窗";
        for (int i = 1; i <= 4; i++) views.get(i).setContentDescription(gap);
        // Close areas surround the window, e.g. display 1080x2400 with window 100,300 size
        // 800x1400: top strip 1080x300, left 100x1400, right 180x1400 at x 900, bottom 1080x700 at
        // y 1700.
        rect(1, 0, 0, bounds.width(), Math.max(0, y));
        rect(2, 0, y, Math.max(0, x), h);
        rect(3, x + w, y, Math.max(0, bounds.width() - x - w), h);
        rect(4, 0, y + h, bounds.width(), Math.max(0, bounds.height() - y - h));
        views.get(5).setContentDescription(landscape ? "小窗白条：左滑迷你，右滑全屏" : "小窗白条：上滑迷你，下滑全屏");
        MotionStyle.Bar style = MotionStyle.bar(scale);
        float length = dp(style.length()), thickness = dp(style.thickness()), margin = dp(style.margin()),
                cross = Math.max(dp(120), length + dp(64));
        // The 72dp bar window overlaps the window's right edge (landscape) or bottom edge
        // (portrait) by 12dp.
        if (landscape) rect(5, x + w - dp(12), y + h / 2 - cross / 2, dp(72), cross);
        else rect(5, x + w / 2 - cross / 2, y + h - dp(12), cross, dp(72));
        if (!nativeHandle && views.size() > 5) views.get(5).invalidate();
        changed();
    }

    /**
     * Returns left, top, right, bottom of one region or an empty array. The edge grip comes first,
     * then the menu buttons, then a visible bar window.
     */
    int[] protectedRects() {
        if (systemBlocked || transitioning && !inputPending) return new int[0];
        if (edgeHidden && !params.isEmpty() && views.get(0).getVisibility() == View.VISIBLE) {
            WindowManager.LayoutParams p = params.get(0);
            return new int[]{p.x, p.y, p.x + p.width, p.y + p.height};
        }
        if (menuActions != null && !params.isEmpty()) {
            WindowManager.LayoutParams p = params.get(0);
            int width = menuActions.getLayoutParams().width, height = menuActions.getLayoutParams().height;
            // Centered inside window 0, matching the Gravity.CENTER used for menuActions.
            int left = p.x + (p.width - width) / 2, top = p.y + (p.height - height) / 2;
            return new int[]{left, top, left + width, top + height};
        }
        WindowManager.LayoutParams p = views.size() > 5 && views.get(5).getVisibility() == View.VISIBLE
                ? params.get(5) : null;
        return p == null ? new int[0] : new int[]{p.x, p.y, p.x + p.width, p.y + p.height};
    }

    private void changed() {
        // Only hosts that are SystemUiHost receive change notices.
        if (host instanceof SystemUiHost value) value.controlsChanged();
    }

    /**
     * Blocking cancels whichever gesture is active (edge first, then mini drag, then a bar drag,
     * reported as NORMAL) and hides every window. Unblocking lays out again unless a transition
     * without pending input is running.
     */
    void systemOverlay(boolean blocked) {
        if (systemBlocked == blocked) return;
        systemBlocked = blocked;
        if (blocked) {
            clearEdgeHold();
            clearMotion();
            if (edgeGesture != 0) cancelEdgeDrag();
            else if (miniDragBase != null) cancelMiniDrag();
            else if (dragging && token != null)
                Wire.control(c, "NORMAL", token, taskId, 0, 0, 0);
            dragging = false;
            hideMenu();
            hideDismiss();
            for (View view : views) view.setVisibility(View.GONE);
            changed();
        } else if (!views.isEmpty() && (!transitioning || inputPending)) layout();
    }

    /**
     * Passes the rectangle and point through to MiniMagnet.contains with a last argument of 1.
     */
    static boolean dismissContains(int left, int top, int right, int bottom, float x, float y) {
        return MiniMagnet.contains(left, top, right, bottom, x, y, 1);
    }

    /**
     * Uses the named SystemUI dimension when it resolves, otherwise the fallback dp value.
     */
    private int dismissDimension(String name, float fallbackDp) {
        Resources resources = c.getResources();
        int id = resources.getIdentifier(name, "dimen", "com.android.systemui");
        if (id != 0) {
            try { return resources.getDimensionPixelSize(id); }
            catch (Resources.NotFoundException ignored) {}
        }
        return dp(fallbackDp);
    }

    private Drawable dismissDrawable(String name) {
        Resources resources = c.getResources();
        int id = resources.getIdentifier(name, "drawable", "com.android.systemui");
        if (id == 0) return null;
        // mutate() gives this drawable its own state, so the setBounds calls in onDraw do not
        // touch other users of the resource.
        try { return resources.getDrawable(id, c.getTheme()).mutate(); }
        catch (Resources.NotFoundException ignored) { return null; }
    }

    /**
     * Created once per drag, centered horizontally above the navigation bar by the bottom margin.
     */
    private void showDismiss() {
        if (dismiss != null) return;
        int size = dismissDimension("floating_dismiss_background_size", 96f);
        int glyph = dismissDimension("floating_dismiss_icon_size", 32f);
        WindowMetrics metrics = wm.getCurrentWindowMetrics();
        android.graphics.Insets bars = metrics.getWindowInsets()
                .getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
        int left = (metrics.getBounds().width() - size) / 2;
        int top = metrics.getBounds().height() - bars.bottom
                - dismissDimension("floating_dismiss_bottom_margin", 50f) - size;
        // Preliminary bounds for the magnet; the layout listener replaces them with the actual
        // on-screen location.
        dismissBounds.set(left, top, left + size, top + size);
        dismissEntered = false;
        Drawable background = dismissDrawable("floating_dismiss_background");
        Drawable icon = dismissDrawable("floating_dismiss_ic_close");
        dismiss = new View(c) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(android.graphics.Canvas canvas) {
                float cx = getWidth() / 2f, cy = getHeight() / 2f;
                float radius = Math.min(getWidth(), getHeight()) / 2f;
                if (background != null) {
                    background.setBounds(0, 0, getWidth(), getHeight());
                    background.draw(canvas);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xEE34303A);
                    canvas.drawCircle(cx, cy, radius, paint);
                }
                // Extra tint over the background while the drag is latched onto the target.
                if (dismissEntered) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0x338B3D46);
                    canvas.drawCircle(cx, cy, radius, paint);
                }
                if (icon != null) {
                    int left = (getWidth() - glyph) / 2, top = (getHeight() - glyph) / 2;
                    icon.setBounds(left, top, left + glyph, top + glyph);
                    icon.draw(canvas);
                } else {
                    // Fallback cross drawn with arms 7/24 and stroke 2/24 of the glyph size, e.g.
                    // glyph 32 gives arm ≈ 9.33 and stroke ≈ 2.67.
                    float arm = glyph * 7f / 24f;
                    paint.setColor(0xffffffff);
                    paint.setStrokeWidth(glyph * 2f / 24f);
                    canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, paint);
                    canvas.drawLine(cx - arm, cy + arm, cx + arm, cy - arm, paint);
                }
            }
        };
        dismiss.setContentDescription("松手关闭小窗");
        dismiss.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
            if (view != dismiss) return;
            int[] value = new int[2];
            view.getLocationOnScreen(value);
            dismissBounds.set(value[0], value[1], value[0] + view.getWidth(), value[1] + view.getHeight());
        });
        // FLAG_NOT_TOUCHABLE lets the finger keep driving the mini drag while over the target.
        WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        parameters.gravity = Gravity.TOP | Gravity.LEFT;
        parameters.x = left; parameters.y = top;
        parameters.setFitInsetsTypes(0);
        parameters.setTitle("NativeComplements-dismiss");
        parameters.windowAnimations = 0;
        try {
            SystemUiHost.trust(parameters);
            wm.addView(dismiss, parameters);
        } catch (RuntimeException ignored) {
            // If the window cannot be added, the bounds are left empty for the magnet and the drag
            // goes on without a target.
            dismiss = null; dismissBounds.setEmpty();
        }
    }

    /**
     * Haptic feedback fires only on entering the target; a redraw happens on any change.
     */
    private void highlight(boolean value) {
        if (dismiss == null) return;
        if (value && !dismissEntered)
            dismiss.performHapticFeedback(HapticFeedbackConstants.GESTURE_THRESHOLD_ACTIVATE);
        if (value != dismissEntered) {
            dismissEntered = value;
            dismiss.invalidate();
        }
    }

    private void hideDismiss() {
        if (dismiss != null) {
            try { wm.removeViewImmediate(dismiss); } catch (RuntimeException ignored) {}
            dismiss = null;
        }
        dismissEntered = false;
        dismissBounds.setEmpty();
    }

    /**
     * Removes every control window and clears both parallel lists, so views.isEmpty() triggers a
     * rebuild in update().
     */
    private void hideViews() {
        hideMenu();
        for (View view : views)
            try { wm.removeViewImmediate(view); } catch (RuntimeException ignored) {}
        views.clear();
        params.clear();
        hideDismiss();
    }

    private class ClearView extends FrameLayout {
        /**
         * setWillNotDraw(false) makes onDraw run for this layout, where the canvas is cleared to
         * full transparency.
         */
        ClearView() { super(c); setBackgroundColor(Color.TRANSPARENT); setWillNotDraw(false); }
        @Override protected void onDraw(android.graphics.Canvas canvas) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    private View menu;
    private LinearLayout menuActions;
    private MiniAction sizeAction, muteAction;
    private Context moduleContext;

    /**
     * Opens only on a live mini window with no menu yet. The other package context is fetched
     * lazily for drawables; if it is missing, the error is logged and no menu is shown.
     */
    private void showMenu() {
        if (token == null || !"mini".equals(frame) || transitioning
                || systemBlocked || menu != null || views.isEmpty()) return;
        try {
            if (moduleContext == null) moduleContext = c.createPackageContext("dev.nativecomplements.module", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("NativeComplements", "MINI_MENU_RESOURCES_UNAVAILABLE", e); return;
        }
        String expected = token;
        FrameLayout root = new FrameLayout(c);
        root.setBackground(moduleContext.getDrawable(R.drawable.nc_pinned_window_menu_shape));
        root.setClipToOutline(true);
        // Tapping the menu background outside the buttons closes it.
        root.setOnClickListener(view -> hideMenu());
        menuActions = new LinearLayout(c);
        menuActions.setGravity(Gravity.CENTER);
        sizeAction = new MiniAction(false);
        muteAction = new MiniAction(true);
        // Mute is child 0, so layoutMenu gives it the gap margin that separates it from the size
        // button.
        menuActions.addView(muteAction); menuActions.addView(sizeAction);
        // Placeholder 1x1 size; layoutMenu sets the real size.
        root.addView(menuActions, new FrameLayout.LayoutParams(1, 1, Gravity.CENTER));
        sizeAction.setOnClickListener(view -> {
            if (Objects.equals(expected, token)) {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                hideMenu(); send("MINI_SIZE", 0, 0, 0);
            }
        });
        muteAction.setOnClickListener(view -> {
            if (Objects.equals(expected, token)) {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                hideMenu(); send("MUTE", 0, 0, 0);
            }
        });
        menu = root;
        ((FrameLayout) views.get(0)).addView(root, new FrameLayout.LayoutParams(-1, -1));
        layoutMenu(); changed();
    }

    /**
     * Row layout when window 0 is wider than tall. factor = scale/0.28 clamped to 1..1.55, e.g.
     * scale 0.35 gives 1.25, gap 25 and size 53 at density 1, unless half the window's longer side
     * or its shorter side minus 8dp is smaller.
     */
    private void layoutMenu() {
        if (menu == null || menuActions == null || params.isEmpty()) return;
        WindowManager.LayoutParams p = params.get(0);
        boolean row = p.width > p.height;
        android.graphics.Rect bounds = wm.getCurrentWindowMetrics().getBounds();
        float factor = Math.min(1.55f, Math.max(1f, scale / 0.28f));
        int gap = Math.round(dp(20) * factor);
        int primary = Math.min(row ? p.width : p.height, (row ? bounds.width() : bounds.height()) / 2);
        int cross = Math.min(row ? p.height : p.width, (row ? bounds.height() : bounds.width()) / 2);
        int maxSize = Math.min(cross - dp(8), (primary - gap) / 2);
        int size = Math.max(1, Math.min(Math.round(dp(42) * factor), maxSize));
        menuActions.setOrientation(row ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (int i = 0; i < 2; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            if (i == 0) {
                if (row) params.rightMargin = gap;
                else params.bottomMargin = gap;
            }
            View action = menuActions.getChildAt(i);
            action.setLayoutParams(params);
            // Padding is 12/42 of the button size, e.g. size 53 gives 15.
            int inset = Math.round(size * 12f / 42f);
            action.setPadding(inset, inset, inset, inset);
        }
        FrameLayout.LayoutParams group = new FrameLayout.LayoutParams(
                row ? size * 2 + gap : size,
                row ? size : size * 2 + gap,
                Gravity.CENTER);
        menuActions.setLayoutParams(group);
        sizeAction.refresh();
        muteAction.refresh();
    }

    /**
     * Clears the references before removing the view, so showMenu and protectedRects see the menu
     * as closed.
     */
    private void hideMenu() {
        if (menu == null) return;
        View value = menu;
        menu = null; menuActions = null; sizeAction = null; muteAction = null;
        if (value.getParent() instanceof ViewGroup parent) parent.removeView(value);
        changed();
    }

    /**
     * sound selects the mute button; refresh() picks its icon and description from muted or
     * miniLarge.
     */
    private class MiniAction extends android.widget.ImageButton {
        final boolean sound;
        MiniAction(boolean sound) {
            super(c);
            this.sound = sound;
            setPadding(0, 0, 0, 0);
            setMinimumWidth(0); setMinimumHeight(0);
            setScaleType(ImageView.ScaleType.FIT_CENTER);
            setImageTintList(null);
            setBackground(new android.graphics.drawable.RippleDrawable(
                    ColorStateList.valueOf(0x1F06080A), moduleContext.getDrawable(
                    R.drawable.nc_pinned_window_button_shape), null));
            refresh();
        }
        void refresh() {
            boolean active = sound ? muted : miniLarge;
            int resource = sound
                    ? active ? R.drawable.nc_pinned_window_unmute : R.drawable.nc_pinned_window_mute
                    : active ? R.drawable.nc_pinned_window_scale_small
                    : R.drawable.nc_pinned_window_scale_large;
            setImageDrawable(moduleContext.getDrawable(resource));
            setContentDescription(sound
                    ? active ? "取消静音" : "静音"
                    : active ? "缩小迷你窗" : "放大迷你窗");
        }
    }

    /**
     * The cancels run first because they report to the other side and need token, which is cleared
     * afterwards.
     */
    void hide() { cancelEdgeDrag(); cancelMiniDrag(); clearMotion(); hideViews(); frame = ""; token = null; dragging = false; changed(); }

    /**
     * CLOSE is sent before hide() clears the token it needs.
     */
    void close() { send("CLOSE", 0, 0, 0); hide(); }

    /**
     * A new IME top relays out the windows unless a transition or drag is running; the next layout
     * picks it up otherwise.
     */
    void imeTop(int value) {
        if (imeTop == value) return;
        imeTop = value;
        if (!views.isEmpty() && !transitioning && !dragging) layout();
    }
}
