/*
 * Tracks one rotation suggestion window. begin opens it with a 3000 ms deadline, sample reports
 * when the same visible snapshot has held for 64 ms, startFade then drives alpha from 0 to 1 over
 * 150 ms, and clear closes the window. generation rises on every begin and clear, so work holding
 * an older value can tell it is stale.
 */
package dev.local.sunwindowdemo;

import java.util.Objects;

/** 平台无关的自动旋转稳定窗口、淡入时机与过期世代状态。 */
final class RotationGate {
    private long fadeSince;
    private long deadline;
    private long stableSince;
    private Object signature;
    private int generation;
    private boolean active;
    private boolean fading;

    boolean active() { return active; }
    boolean fading() { return fading; }
    int generation() { return generation; }

    void begin(long now) {
        ++generation;
        active = true;
        fading = false;
        deadline = now + 3000;
        stableSince = -1;
        signature = null;
    }

    void defer(long now) {
        deadline = now + 3000;
        stableSince = -1;
        signature = null;
    }

    boolean expired(long now) { return active && now >= deadline; }

    /** 相同签名连续稳定至少 64ms 时返回 true，由调用方启动一次淡入。 */
    boolean sample(long now, boolean visible, Object snapshot) {
        if (!active || fading) return false;
        if (!visible) {
            stableSince = -1;
            signature = null;
            return false;
        }
        if (!Objects.equals(signature, snapshot)) {
            signature = snapshot;
            stableSince = now;
            return false;
        }
        // Example: snapshot A at 100 starts the window and returns false, A at 150 gives 50 ms and
        // false, and A at 170 returns true. The stableSince check keeps a null snapshot, which
        // equals the reset signature, from ever passing.
        return stableSince >= 0 && now - stableSince >= 64;
    }

    /** 记录淡入起点并返回后续动画需要校验的世代。 */
    int startFade(long now) {
        fading = true;
        fadeSince = now;
        return generation;
    }

    float alpha(long now) {
        if (!active) return 1;
        if (!fading) return 0;
        // Example: 75 ms after startFade the alpha is 0.5; before startFade an active gate stays
        // fully transparent.
        return Math.max(0, Math.min(1, (now - fadeSince) / 150f));
    }

    void clear() {
        ++generation;
        active = false;
        fading = false;
        signature = null;
    }
}
