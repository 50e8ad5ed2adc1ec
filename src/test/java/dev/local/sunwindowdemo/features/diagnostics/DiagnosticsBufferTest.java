package dev.local.sunwindowdemo.features.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The recording limits: 10 minutes, 256 KiB, 24 hours kept after the stop, allowlisted events only. */
public class DiagnosticsBufferTest {
    private static final long MINUTE = 60_000;

    @Test
    public void recordingEndsAtTenMinutesAndIsDroppedADayLater() {
        DiagnosticsBuffer buffer = new DiagnosticsBuffer();
        assertFalse(buffer.add(0, "app", "enabled", ""));
        buffer.start(1_000);
        assertTrue(buffer.add(2_500, "app", "enabled", ""));
        assertFalse(buffer.add(3_000, "app", "free text", ""));
        assertFalse(buffer.add(3_000, "shell", "enabled", ""));
        assertEquals("1500\tapp\tenabled\t\n", buffer.snapshot(3_000));
        assertTrue(buffer.active(1_000 + 10 * MINUTE - 1));
        assertFalse(buffer.add(1_000 + 10 * MINUTE, "app", "disabled", ""));
        // kept for 24 hours from the ten-minute deadline, even when read late
        assertEquals(18, buffer.size(1_000 + 10 * MINUTE + 24 * 60 * MINUTE - 1));
        assertEquals("", buffer.snapshot(1_000 + 10 * MINUTE + 24 * 60 * MINUTE));
    }

    @Test
    public void anEventPastTheByteCapStopsRecordingAndKeepsEarlierLines() {
        DiagnosticsBuffer buffer = new DiagnosticsBuffer();
        buffer.start(0);
        int lines = 0;
        while (buffer.add(1, "systemui", "hook_failed", "UnsupportedOperationException")) lines++;
        int line = "1\tsystemui\thook_failed\tUnsupportedOperationException\n".length();
        assertEquals(DiagnosticsBuffer.MAX_BYTES / line, lines);
        assertFalse(buffer.active(2));
        assertEquals(lines * line, buffer.size(2));
    }
}
