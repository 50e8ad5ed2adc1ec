package dev.local.sunwindowdemo.features.callblocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CallBlockingRulesTest {

    @Test
    public void patternsAreStoredInLocalFormAndBadOnesRefused() {
        assertEquals("138*8", CallBlockingRules.normalizePattern("+86 138**8"));
        assertThrows(IllegalArgumentException.class, () -> CallBlockingRules.normalizePattern(""));
        assertThrows(IllegalArgumentException.class, () -> CallBlockingRules.normalizePattern("12a"));
        assertThrows(IllegalArgumentException.class, () -> CallBlockingRules.normalizePattern("0086"));
    }

    @Test
    public void wildcardMatchesWithBacktracking() {
        assertTrue(CallBlockingRules.matches("138*", "+86 138-0013-8000"));
        assertTrue(CallBlockingRules.matches("1*00*8000", "13800138000"));
        assertFalse(CallBlockingRules.matches("139*", "13800138000"));
        assertFalse(CallBlockingRules.matches("bad", "13800138000"));
    }

    @Test
    public void decisionFollowsSim1AndRejectAllWins() {
        String[] sim1 = {"138*"};
        CallBlockingRules.Decision d = CallBlockingRules.decide(true, 1, false, sim1, true, false, null, "13800138000");
        assertTrue(d.blocked);
        assertEquals("pattern", d.reason);
        assertFalse(CallBlockingRules.decide(true, 1, false, sim1, false, false, null, "13800138000").blocked);
        assertEquals("all_calls", CallBlockingRules.decide(true, 0, true, sim1, false, false, null, "1").reason);
        assertFalse(CallBlockingRules.decide(false, 0, true, sim1, false, false, null, "1").blocked);
    }

    @Test
    public void strangerOnlyBlocksUnknownNonEmptyNumbers() {
        CallBlockingRules.Decision none = CallBlockingRules.decide(true, 0, false, null, false, false, null, "10086");
        assertEquals("stranger", CallBlockingRules.stranger(none, true, true, false, false, false, "10086").reason);
        assertFalse(CallBlockingRules.stranger(none, true, true, true, false, false, "10086").blocked);
        assertFalse(CallBlockingRules.stranger(none, true, true, false, false, false, "-1").blocked);
        // no valid contacts snapshot: nobody is a stranger
        assertFalse(CallBlockingRules.stranger(none, true, false, false, false, false, "10086").blocked);
        // a repeated call passes only with allowRepeat on
        assertFalse(CallBlockingRules.stranger(none, true, true, false, true, true, "10086").blocked);
        assertTrue(CallBlockingRules.stranger(none, true, true, false, false, true, "10086").blocked);
    }

    @Test
    public void repeatWithinThreeMinutesOnSameSlot() {
        CallBlockingRules.Repeats repeats = new CallBlockingRules.Repeats();
        Object first = new Object(), second = new Object(), late = new Object();
        assertFalse(repeats.observe(first, 0, "13800138000", 0));
        assertFalse(repeats.observe(first, 0, "13800138000", 1_000));
        assertTrue(repeats.observe(second, 0, "+8613800138000", 60_000));
        assertFalse(repeats.observe(late, 0, "13800138000", 400_000));
    }
}
