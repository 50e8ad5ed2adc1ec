/*
 * Decides per uid whether motion access is blocked. ALWAYS blocks all the time, FIRST_SCREEN
 * blocks only for WINDOW milliseconds after the app comes to the foreground, and ALLOW never
 * blocks. MotionAccess supplies rules through configure and foreground changes through foreground,
 * then calls blocked and nextExpiry to decide what to apply and when to check again.
 */
package dev.local.sunwindowdemo.features.motion;

import android.os.Process;

import java.util.HashMap;
import java.util.Map;

public final class MotionPolicy {
    public static final int ALLOW = 0;
    public static final int FIRST_SCREEN = 1;
    public static final int ALWAYS = 2;
    public static final long WINDOW = 7000;

    private Map<Integer, Integer> rules = Map.of();
    private final Map<Integer, Long> until = new HashMap<>();
    private int foreground = -1;
    private int pid = -1;

    public static int resolve(int defaultMode, Integer override) {
        int mode = override == null ? defaultMode : override;
        // Out-of-range modes fall back to ALLOW; for example, resolve(2, 7) returns ALLOW and
        // resolve(1, null) returns 1.
        if (mode < 0 || mode > ALWAYS) return ALLOW;
        return mode;
    }

    public void configure(Map<Integer, Integer> nextRules, long now) {
        for (Map.Entry<Integer, Integer> entry : nextRules.entrySet()) {
            // A uid that newly becomes FIRST_SCREEN while it is in the foreground gets a fresh
            // window; at now 100 it is blocked until 7100. A uid that was already FIRST_SCREEN
            // keeps its existing window.
            if (entry.getValue() != FIRST_SCREEN || foreground != entry.getKey()) continue;
            if (rules.getOrDefault(entry.getKey(), ALLOW) == FIRST_SCREEN) continue;
            until.put(entry.getKey(), now + WINDOW);
        }
        rules = Map.copyOf(nextRules);
        // Drops the windows of uids that are no longer FIRST_SCREEN under the new rules.
        until.keySet().removeIf(uid -> rules.getOrDefault(uid, ALLOW) != FIRST_SCREEN);
    }

    public void foreground(int uid, int actorPid, long now) {
        // Repeated reports of the same uid and pid do not restart the window, but a new pid for
        // the same uid does.
        if (uid == foreground && actorPid == pid) return;
        foreground = uid;
        pid = actorPid;
        if (rules.getOrDefault(uid, ALLOW) == FIRST_SCREEN) {
            until.put(uid, now + WINDOW);
        }
    }

    public boolean blocked(int uid, long now) {
        // System uids are never blocked, whatever the rules say.
        if (uid < Process.FIRST_APPLICATION_UID) return false;
        int mode = rules.getOrDefault(uid, ALLOW);
        return mode == ALWAYS
                || (mode == FIRST_SCREEN && now < until.getOrDefault(uid, 0L));
    }

    /**
     * Returns the earliest window end still in the future, or 0 when there is none; reconcile
     * treats 0 as nothing to schedule.
     */
    public long nextExpiry(long now) {
        return until.values().stream()
                .filter(value -> value > now)
                .min(Long::compare)
                .orElse(0L);
    }
}
