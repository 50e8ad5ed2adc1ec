/*
 * Draws a fan of shortcut icons around an anchor in the bottom-left or bottom-right corner and
 * tracks which icon a finger points at. Item 0 is a fixed entry drawn as an accent disc with three
 * dots, and each ShortcutTarget follows it. Placement, sizing and selection therefore always work
 * on apps.size() + 1 items, through Rules.angle, Rules.radius and Rules.fanSelection. The first
 * onDraw posts an entry animation that raises progress from 0 to 1, fading items in and growing
 * the radius. pointer sets the selection from raw screen coordinates, picked turns it into a
 * target key, and detaching cancels the pending start and the animator.
 */
package dev.local.sunwindowdemo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

final class FanView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final List<ShortcutTarget> apps;
    private final boolean right;
    /**
     * Icon size in pixels, the radius asked for by the caller, and the bottom inset used unless
     * the view is wider than tall.
     */
    private final float icon, requested, bottom;
    private final int selectionDistance;
    /**
     * -1 means nothing is picked, 0 the fixed first item, and n the target at apps.get(n - 1).
     */
    private int selected = -1;
    /**
     * Entry-animation fraction; it is 0 on the first frame, so every item starts fully transparent
     * and at 88% of its radius.
     */
    private float progress = 0f;
    private ValueAnimator animator;
    private boolean firstFrame;
    private final Runnable startEntry = () -> {
        // The runnable is posted, so the view may have been detached before it runs; then no
        // animator is created.
        if (!isAttachedToWindow()) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(160);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (Float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    };

    FanView(Context context, List<ShortcutTarget> apps, boolean right,
                   float icon, float radius, float bottom, int selectionDistance) {
        super(context);
        // Copied so updateApps can replace entries without touching the caller's list.
        this.apps = new ArrayList<>(apps);
        this.right = right;
        this.icon = icon;
        this.requested = radius;
        this.bottom = bottom;
        this.selectionDistance = selectionDistance;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private int themeColor(int attr, int fallback) {
        TypedValue value = new TypedValue();
        try {
            if (!getContext().getTheme().resolveAttribute(attr, value, true)) return fallback;
            // A theme color given by reference resolves through its resource id; an inline color
            // comes back in data; a missing attribute or a lookup failure returns the fallback.
            return value.resourceId != 0 ? getContext().getColor(value.resourceId) : value.data;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private float bottomInset() {
        float inset = bottom;
        // When the view is wider than tall, the live navigation-bar inset replaces the constructor
        // value; without attached insets the constructor value stays.
        if (getWidth() > getHeight()) {
            WindowInsets insets = getRootWindowInsets();
            if (insets != null) inset = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
        }
        return inset;
    }
    /**
     * The anchor is the center of an icon-sized slot 12 px from the side edge; with icon 48 on a
     * 1080 px view anchored right that is 1080 - 24 - 12 = 1044.
     */
    private float anchorX() { return right ? getWidth() - icon / 2f - 12 : icon / 2f + 12; }
    private float anchorY() { return getHeight() - bottomInset() - icon / 2f - 12; }
    private float radius() {
        // Takes the smaller of the Rules radius for this item count and the free width or height
        // minus the icon and a 28 px margin, so the fan stays on screen in a small view.
        return (float) Math.min(
                Rules.radius(requested, icon, apps.size() + 1),
                Math.min(getWidth() - icon - 28, getHeight() - bottomInset() - icon - 28));
    }

    /**
     * For a clamped radius of 200 and progress 0.5 this gives 200 × 0.94 = 188.
     */
    private float drawnRadius() {
        // Scales from 88% to the full radius as the entry animation runs.
        return radius() * (0.88f + 0.12f * progress);
    }

    /** Updates the selection from a raw screen position and returns the selected index. */
    int pointer(float rawX, float rawY) {
        int[] position = new int[2];
        getLocationOnScreen(position);
        // Converts to view-local coordinates, so callers may pass raw event positions taken from
        // any view.
        float x = rawX - position[0], y = rawY - position[1];
        // Mirrors the horizontal offset for a right anchor, so Rules.fanSelection always sees a
        // fan opening toward positive dx.
        float dx = right ? anchorX() - x : x - anchorX();
        selected = Rules.fanSelection(dx, anchorY() - y,
                drawnRadius(), icon, apps.size() + 1, selectionDistance);
        invalidate();
        return selected;
    }

    /** @return selected target key, empty for the first item, or null when nothing is selected. */
    String picked() {
        if (selected < 0) return null;
        if (selected == 0) return "";
        // Assumes selected never exceeds apps.size(), which holds when Rules.fanSelection stays
        // within the item count it is given.
        return apps.get(selected - 1).key();
    }

    void updateApps(List<AppCatalog.App> latest) {
        for (int i = 0; i < apps.size(); i++) {
            ShortcutTarget refreshed = ShortcutTarget.fromKey(
                    getContext(), apps.get(i).key(), latest);
            // An entry stays as it was when its key is absent from the latest catalog.
            if (refreshed != null) apps.set(i, refreshed);
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = anchorX();
        float firstY = anchorY();
        float dynamicRadius = drawnRadius();
        paint.setColor(0xee20252c);
        paint.setAlpha((int) (235f * progress));
        for (int i = 0; i <= apps.size(); i++) {
            double angle = Math.toRadians(Rules.angle(i, apps.size() + 1));
            // The sign flips the fan toward the left when it is anchored on the right, the same
            // mirroring that pointer applies.
            float x = centerX + (right ? -1 : 1) * dynamicRadius * (float) Math.cos(angle);
            float y = firstY - dynamicRadius * (float) Math.sin(angle);
            // The selected item is drawn 12% larger; a 48 px icon becomes 53.76 px.
            float scale = selected == i ? 1.12f : 1f;
            float size = icon * scale;
            if (i == 0) {
                paint.setColor(themeColor(android.R.attr.colorAccent, 0xff6750a4));
                paint.setAlpha((int) (255f * progress));
                canvas.drawCircle(x, y, size / 2f + 5f, paint);
            }
            // The fixed item, and any target without an icon, is drawn as three dots; only the
            // fixed item also gets the accent disc behind it.
            if (i == 0 || apps.get(i - 1).icon == null) {
                int background = themeColor(android.R.attr.colorAccent, 0xff6750a4);
                // The dots are black on a light accent (luminance above 0.45) and white otherwise,
                // so they stay readable on either theme.
                paint.setColor(Color.luminance(background) > 0.45 ? 0xff000000 : 0xffffffff);
                paint.setAlpha((int) (255f * progress));
                for (int dot = -1; dot <= 1; dot++) {
                    canvas.drawCircle(x + (dot * 0.20f) * size, y, size * 0.065f, paint);
                }
            } else {
                ShortcutTarget target = apps.get(i - 1);
                Drawable icon = target.icon;
                int saveCount = canvas.save();
                // Bounds and alpha are saved because drawing changes them on the target's own
                // Drawable; the finally block puts them back.
                Rect oldBounds = new Rect(icon.getBounds());
                int oldAlpha = icon.getAlpha();
                try {
                    if (target.quick) {
                        paint.setColor(Color.WHITE);
                        paint.setAlpha((int) (255f * progress));
                        canvas.drawCircle(x, y, size / 2f, paint);
                        icon.setTint(0xff1b1c1f);
                    }
                    canvas.translate(x - size / 2f, y - size / 2f);
                    canvas.clipRect(0, 0, size, size);
                    if (target.quick) {
                        // A quick target's glyph is inset by 22% on each side of its white disc;
                        // at size 48 the inset is 10.56, giving bounds 11 to 37.
                        float contentInset = 0.22f * size;
                        icon.setBounds(Math.round(contentInset),
                                Math.round(contentInset),
                                Math.round(size - contentInset),
                                Math.round(size - contentInset));
                    } else {
                        icon.setBounds(0, 0, Math.round(size), Math.round(size));
                    }
                    icon.setAlpha((int) (255f * progress));
                    icon.draw(canvas);
                } finally {
                    icon.setBounds(oldBounds);
                    icon.setAlpha(oldAlpha);
                    if (target.quick) icon.setTintList(null);
                    canvas.restoreToCount(saveCount);
                }
            }
        }
        // Starts the entry animation only after the first frame has been drawn, and only once for
        // the life of the view.
        if (!firstFrame) {
            firstFrame = true;
            postOnAnimation(startEntry);
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Removes a start that has been posted but not run and cancels a running animator, so
        // neither can call invalidate after detaching.
        removeCallbacks(startEntry);
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
            animator = null;
        }
        super.onDetachedFromWindow();
    }
}
