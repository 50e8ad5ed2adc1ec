/*
 * Computes where a body of fixed pixel size is drawn inside a safe area. place sizes the full
 * view, and miniTopRight sizes a reduced copy pinned near the top right. resizeMini and remapMini
 * take their scale from miniTopRight. They keep the old side and the old vertical position as a
 * fraction of free travel. The remaining helpers lift the body above the keyboard, pick a side to
 * park it on, and move it off-screen. Every result is a Placement whose width and height stay
 * unscaled while scale, x and y say how it is drawn.
 */
package dev.local.sunwindowdemo;

final class Geometry {
    /**
     * The drawn extent is width * scale by height * scale, with its top-left corner at x, y.
     */
    record Placement(int width, int height, float scale, float x, float y) {}

    static Placement place(int window, boolean landscape, int left, int top, int right, int bottom, int margin) {
        if (window <= 0 || right <= left || bottom <= top || margin < 0) throw new IllegalArgumentException("geometry");
        // The long side is window times 1.7777778, rounded, and landscape puts it on the width;
        // window 1080 gives 1920, so a portrait body is 1080 by 1920.
        int longSide = Math.round(1.7777778f * window), width = landscape ? longSide : window, height = landscape ? window : longSide;
        // fillWidth is true when the area is at least as tall as it is wide, including a square
        // area.
        boolean fillWidth = bottom - top >= right - left;
        float fill = landscape ? (fillWidth ? .90f : .75f) : (fillWidth ? .75f : 1f);
        // When landscape matches fillWidth the cap shrinks by window / longSide, for example .90 *
        // 1080 / 1920 = .50625.
        if (landscape == fillWidth) fill *= window / (float)longSide;
        int w = right - left - 2 * margin, h = bottom - top - 2 * margin;
        if (w <= 0 || h <= 0) throw new IllegalArgumentException("safe area");
        // This is the largest scale that fits the margin-reduced area on both axes; portrait 1080
        // in 0,0,1080,2400 with margin 0 gives min(1, 1.25) = 1, then the .75 cap.
        float final_ = Math.min(w / (float)width, h / (float)height);
        if (fillWidth) final_ = Math.min(fill, final_);
        // A wide area ignores the fill cap and instead shrinks a landscape body's fit by a further
        // 10%.
        if (!fillWidth && landscape) final_ *= .90f;
        if (final_ <= 0 || !Float.isFinite(final_)) throw new IllegalArgumentException("scale");
        // A tall area centres x over the full width, ignoring margin, and a wide one pins x to the
        // left margin; y is always centred over the full height, so the example above gives x 135
        // and y 480.
        float targetX = fillWidth ? left + (right - left - width * final_) / 2f : left + margin;
        return new Placement(width, height, final_, targetX, top + (bottom - top - height * final_) / 2f);
    }

    /**
     * Same as the full overload with narrow false.
     */
    static Placement miniTopRight(Placement full, float maximum, int left, int top, int right, int bottom, float margin) {
        return miniTopRight(full, maximum, left, top, right, bottom, margin, false);
    }

    static Placement miniTopRight(Placement full, float maximum, int left, int top, int right, int bottom, float margin, boolean narrow) {
        if (full == null || full.width() <= 0 || full.height() <= 0 || maximum <= 0 || !Float.isFinite(maximum)
                || !Float.isFinite(margin) || right <= left || bottom <= top || margin < 0) throw new IllegalArgumentException("safe area");
        // The request starts at .28, or at maximum if that is lower.
        float requested = Math.min(.28f, maximum);
        // A narrow landscape body in a tall area asks for the full width between margins;
        // otherwise narrow raises the request to .60 for landscape or .50 for portrait, each
        // capped at 95% of maximum.
        if (narrow && full.width() > full.height() && bottom - top > right - left)
            requested = (right - left - 2 * margin) / (float)full.width();
        else if (narrow) requested = Math.max(requested, Math.min(maximum * .95f, full.width() > full.height() ? .60f : .50f));
        // Whatever was requested is then capped so the body fits between the margins on both axes.
        float scale = Math.min(requested, Math.min((right - left - 2 * margin)
                / (float)full.width(), (bottom - top - 2 * margin) / (float)full.height()));
        if (scale <= 0) throw new IllegalArgumentException("mini fit");
        // The right edge lands margin inside right, and the top sits margin below top.
        return new Placement(full.width(), full.height(), scale,
                right - margin - full.width() * scale, top + margin);
    }

    static Placement resizeMini(Placement current, float maximum, int left, int top, int right, int bottom, float margin, boolean narrow) {
        Placement size = miniTopRight(current, maximum, left, top, right, bottom, margin, narrow);
        // Free vertical travel at the current size; ratio is 0 at the top margin and 1 at the
        // bottom, or 0 when there is no travel.
        float available = bottom - top - 2 * margin - current.height() * current.scale();
        float ratio = available <= 0 ? 0 : Math.max(0, Math.min(1, (current.y() - top - margin) / available));
        // A body whose centre lies left of the area's midpoint snaps to the left margin, otherwise
        // to the right-hand x that miniTopRight computed.
        float x = current.x() + current.width() * current.scale() / 2f < (left + right) / 2f ? left + margin : size.x();
        // The same ratio is applied to the travel at the new scale; y 500 with top 0, margin 20
        // and travel 1000 gives ratio .48.
        float y = top + margin + ratio * Math.max(0,
                bottom - top - 2 * margin - current.height() * size.scale());
        return new Placement(current.width(), current.height(), size.scale(), x, y);
    }

    static Placement remapMini(Placement current, Placement full, float maximum,
            int oldLeft, int oldTop, int oldRight, int oldBottom, float oldMargin,
            int newLeft, int newTop, int newRight, int newBottom, float newMargin, boolean narrow) {
        // Size comes from full in the new area, so the result takes full's width and height, not
        // current's.
        Placement mini = miniTopRight(full, maximum, newLeft, newTop, newRight, newBottom, newMargin, narrow);
        float available = oldBottom - oldTop - 2 * oldMargin - current.height() * current.scale();
        // Unlike resizeMini, zero travel centres the body with ratio .5; the old area and margin
        // measure the position, and the new ones place it.
        float ratio = available <= 0 ? .5f : clamp((current.y() - oldTop - oldMargin) / available, 0, 1);
        boolean onLeft = current.x() + current.width() * current.scale() / 2f
                < (oldLeft + oldRight) / 2f;
        float y = newTop + newMargin + ratio * Math.max(0,
                newBottom - newTop - 2 * newMargin - mini.height() * mini.scale());
        return new Placement(mini.width(), mini.height(), mini.scale(),
                onLeft ? newLeft + newMargin : mini.x(), y);
    }

    static Placement avoidIme(Placement body, int displayWidth, int displayHeight, int imeHeight) {
        // Landscape displays and a missing keyboard return body unchanged.
        if (displayWidth > displayHeight || imeHeight <= 0) return body;
        // Keeps the bottom at or above the keyboard's top, displayHeight - imeHeight, and y at or
        // above 0. It only ever moves the body up.
        float clamped = Math.max(0, Math.min(body.y(), displayHeight - imeHeight
                - body.height() * body.scale()));
        // body itself is returned when y is already in range.
        return clamped == body.y() ? body
                : new Placement(body.width(), body.height(), body.scale(), body.x(), clamped);
    }

    /**
     * Returns -1 when at least a third of the drawn width hangs past 0, 1 when a third hangs past
     * width, and 0 otherwise.
     */
    static int hideSide(Placement body, float x, int width) {
        if (!Float.isFinite(x) || width <= 0) throw new IllegalArgumentException("position");
        float onscreen=body.width()*body.scale();
        if(x<=-onscreen/3f)return -1;
        if(x+onscreen>=width+onscreen/3f)return 1;
        return 0;
    }

    /**
     * This overload decides by the centre: -1 once it reaches left + margin, 1 once it reaches
     * right - margin.
     */
    static int hideSide(Placement body, float x, int left, int right, float margin) {
        if (!Float.isFinite(x)) throw new IllegalArgumentException("position");
        float center = x + body.width() * body.scale() / 2f;
        if (center <= left + margin) return -1;
        if (center >= right - margin) return 1;
        return 0;
    }

    static Placement offscreen(Placement body, int edge, int left, int right, float margin) {
        if (edge != -1 && edge != 1) throw new IllegalArgumentException("edge");
        // Left parking puts the right edge margin beyond left, right parking puts the left edge
        // margin beyond right, and y is kept.
        return new Placement(body.width(), body.height(), body.scale(),
                edge < 0 ? left - body.width() * body.scale() - margin : right + margin, body.y());
    }

    private static float clamp(float value, float minimum, float maximum) {
        // If maximum is below minimum, minimum wins.
        return Math.max(minimum, Math.min(value, Math.max(minimum, maximum)));
    }
}
