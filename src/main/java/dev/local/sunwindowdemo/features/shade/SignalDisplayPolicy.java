/*
 * Pure helpers for SignalDisplay: level maps an NR SS-RSRP reading to a 0 to 4 bar level, and
 * encode writes that level into the low byte of a packed state, only for types 5 and 6.
 */
package dev.local.sunwindowdemo.features.shade;

final class SignalDisplayPolicy {
    private SignalDisplayPolicy() {}

    static int encode(int nativeState, int replacementLevel) {
        int type = (nativeState >>> 8) & 0xFF;
        int strength = (nativeState >>> 16) & 0xFF;
        if ((type != 5 && type != 6) || (strength != 0 && strength != 2)) {
            return nativeState;
        }
        return (nativeState & ~0xFF)
                | (replacementLevel + (type == 6 ? 1 : 0));
    }

    static int level(
            int fallback,
            boolean ready,
            boolean registered,
            boolean allowed,
            int ssRsrp
    ) {
        if (!ready || !registered || !allowed || ssRsrp < -156 || ssRsrp > -31) return fallback;
        // Steps of 10 dB: -100 gives 3 and -126 gives 0.
        return ssRsrp >= -95 ? 4
                : ssRsrp >= -105 ? 3
                : ssRsrp >= -115 ? 2
                : ssRsrp >= -125 ? 1 : 0;
    }
}
