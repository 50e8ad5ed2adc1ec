/*
 * Pure math for the fan menu: slot angles and radius, the drag trigger threshold and mapping a
 * release point to an action index, plus package name validation and a combined block check.
 */
package dev.local.sunwindowdemo;

/** 不依赖 Android 的扇形输入边界与布局数学。 */
public final class Rules {
    public static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public static double angle(int index, int actions) {
        if (actions < 1 || actions > 6 || index < 0 || index >= actions) throw new IllegalArgumentException();
        // Splits the 90 degree quarter into equal slices and returns the centre of each; with 3
        // actions, index 1 gives 1.5 * 30 = 45.
        return (index + .5) * 90 / actions;
    }

    public static double radius(double minimum, double slot, int actions) {
        if (actions < 1 || actions > 6) throw new IllegalArgumentException();
        if (actions == 1) return minimum;
        // 使相邻图标中心距不小于 slot + 8 的最小半径。
        double overlapFree = (slot + 8) / (2 * Math.sin(Math.PI / (4 * actions)));
        // Adjacent centres are 90/actions degrees apart, so their chord is 2r·sin(π/(4·actions));
        // with slot 48 and 2 actions this needs a radius of about 73.2.
        return Math.max(minimum, overlapFree);
    }


    /** 判断拖动位移是否足以触发：水平与向上位移均不小于 0.35 倍半径，且总距离不小于半径。 */
    public static boolean triggered(float deltaX, float deltaY, boolean mirrored, float radius) {
        // 镜像时按 -x 计算水平位移。
        float dead = radius * .35f;
        float x = mirrored ? -deltaX : deltaX;
        // Negative deltaY is upward motion. Example with radius 100: dx 40 and dy -90 pass both 35
        // thresholds, but the 98.5 distance falls short; dy -95 gives about 103 and triggers.
        return x >= dead && -deltaY >= dead && Math.hypot(deltaX, deltaY) >= radius;
    }

    /**
     * 将拖移终点解析为扇形内的动作序号，终点离中心过近或过远时取消。
     *
     * @return 有效时取 0–5，距离或坐标非法时取 -1
     */
    public static int fanSelection(float x, float y, float minimumRadius, float span,
                                   int actions, int cancelPercent) {
        if (actions < 1 || actions > 6 || cancelPercent < 50 || cancelPercent > 100)
            throw new IllegalArgumentException("selection settings");
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(minimumRadius)
                || !Float.isFinite(span) || x < 0 || y < 0 || minimumRadius <= 0 || span <= 0) return -1;
        double distance = Math.hypot(x, y);
        // The inner limit is a percentage of minimumRadius, so a cancelPercent of 50 cancels only
        // within half of it.
        if (distance < minimumRadius * (cancelPercent / 100.0) || distance > minimumRadius + span) return -1;
        // With x and y non-negative the angle lies in 0 to 90 degrees; 4 actions and the point
        // (10,10) give 45 / 90 * 4 = 2, and min keeps a point on the y axis, which would compute
        // actions, in the last slot.
        return Math.min(actions - 1, (int) (Math.toDegrees(Math.atan2(y, x)) / 90.0 * actions));
    }

    /** 只接受格式合法且长度受限的应用包名。 */
    public static boolean validPackage(String value) {
        // Needs at least two dot-separated parts, the first starting with a letter.
        return value != null && value.length() <= 240
                && value.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+");
    }

    /** 任一阻断条件成立时返回 true。 */
    public static boolean blocked(boolean revoked, boolean foreground, boolean homeOnly,
            boolean selecting, boolean stopped, boolean screenOff) {
        return revoked || (foreground && homeOnly) || (selecting && stopped) || screenOff;
    }
}
