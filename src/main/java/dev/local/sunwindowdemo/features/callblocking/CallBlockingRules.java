/*
 * Decides whether a number is blocked and why. decide picks the rule set of one SIM slot and
 * checks its reject-all flag, then its patterns through matches. stranger may then add a block for
 * numbers outside the contacts snapshot. Repeats tells it whether the same number rang on the same
 * subscription recently. Patterns are kept in the local form produced by normalizePattern. matches
 * strips a +86 or 0086 prefix from the number before comparing, so both sides are compared in that
 * local form.
 */
package dev.local.sunwindowdemo.features.callblocking;

import java.util.LinkedHashMap;
import java.util.WeakHashMap;

/**
 * 拒接引擎不依赖任何 Android Telecom 对象。
 * 规则语法：数字、开头的 + 和通配符 *；书写分隔符被移除，* 匹配任意长度号码。
 */
public final class CallBlockingRules {

    /**
     * reason is "all_calls", "pattern", "stranger", or empty when the call is not blocked;
     * matchedPattern is filled only for a pattern hit.
     */
    public static final class Decision {
        public final boolean blocked;
        public final String reason;
        public final String matchedPattern;

        private Decision(boolean blocked, String reason, String matchedPattern) {
            this.blocked = blocked;
            this.reason = reason;
            this.matchedPattern = matchedPattern;
        }
    }

    /**
     * 按通话对象缓存判定结果，并记录 3 分钟内各卡槽出现过的号码。
     */
    public static final class Repeats {
        /**
         * Weak keys let a finished call object drop out without explicit removal; the value is the
         * answer first returned for that call.
         */
        private final WeakHashMap<Object, Boolean> calls = new WeakHashMap<>();
        /**
         * Keys are "subscriptionId:normalizedNumber" in insertion order, so the first key is the
         * oldest; values hold the last time each key was seen.
         */
        private final LinkedHashMap<String, Long> recent = new LinkedHashMap<>();

        /**
         * A call object seen before returns its first answer, so repeated callbacks for one call
         * never count as a repeat of itself. A negative subscription id or an unparseable number is
         * never recorded and never a repeat.
         */
        public synchronized boolean observe(Object call, int subscriptionId, String number, long timeMillis) {
            Boolean cached = calls.get(call);
            if (cached != null) return cached;
            String normalized = normalizeNumber(number);
            boolean repeat = false;
            if (subscriptionId >= 0 && !normalized.isEmpty()) {
                // Drops entries older than 180000 ms, and also any stamped later than the current
                // time, so an earlier timeMillis cannot keep stale entries alive.
                recent.entrySet().removeIf(entry ->
                        timeMillis - entry.getValue() > 180_000L || timeMillis < entry.getValue());
                String key = subscriptionId + ":" + normalized;
                repeat = recent.containsKey(key);
                // Remove-then-put moves the key to the end so the order tracks recency for the
                // 512-entry trim below; e.g. calls at t=0 and t=120000 on subscription 1 give
                // repeat true and restamp the key 120000.
                recent.remove(key);
                recent.put(key, timeMillis);
                while (recent.size() > 512) recent.remove(recent.keySet().iterator().next());
            }
            calls.put(call, repeat);
            return repeat;
        }
    }

    private CallBlockingRules() {}

    /**
     * ruleSlot is zero-based; a disabled switch or a slot outside 0..1 is not blocked. Slot 1 uses
     * SIM 1's flag and patterns when followSim1 is set, e.g. ruleSlot 1, followSim1 true and
     * rejectAllSim1 true gives all_calls.
     */
    public static Decision decide(boolean enabled, int ruleSlot, boolean rejectAllSim1,
            String[] patterns, boolean followSim1, boolean rejectAllSim2,
            String[] patternsSim2, String number) {
        if (!enabled || ruleSlot < 0 || ruleSlot > 1) return new Decision(false, "", "");
        boolean usesSim1 = ruleSlot == 0 || followSim1;
        int configuredSlot = usesSim1 ? 0 : 1;
        if (configuredSlot == 0 ? rejectAllSim1 : rejectAllSim2) {
            return new Decision(true, "all_calls", "");
        }
        String[] effectivePatterns = configuredSlot == 0 ? patterns : patternsSim2;
        if (effectivePatterns != null) for (String pattern : effectivePatterns) {
            // The first matching pattern wins, and it is reported in normalized form, e.g. "+86
            // 138****" is reported as "138*".
            if (matches(pattern, number)) return new Decision(true, "pattern", normalizePattern(pattern));
        }
        return new Decision(false, "", "");
    }

    public static Decision stranger(Decision current, boolean rejectStrangers, boolean contactsAvailable,
            boolean isContact, boolean allowRepeat, boolean repeated, String number) {
        // This only turns a non-blocked decision into a block; it never unblocks. Without a valid
        // contacts snapshot, and for numbers that normalize to empty, nobody counts as a stranger;
        // a repeated call within three minutes passes when allowRepeat is on.
        if (current.blocked || !rejectStrangers || !contactsAvailable || isContact || normalizeNumber(number).isEmpty()) return current;
        if (allowRepeat && repeated) return current;
        return new Decision(true, "stranger", "");
    }

    /**
     * Returns empty for null, for anything over 64 characters, and for anything that is not an
     * optional + followed by digits once spaces, parentheses and hyphens are removed.
     */
    public static String normalizeNumber(String input) {
        if (input == null) return "";
        String compact = input.trim();
        // A bare negative integer such as "-1" is rejected here, before hyphen removal below would
        // turn it into "1".
        if (compact.matches("-[0-9]+")) return "";
        compact = input.replaceAll("[\\s()（）-]", "");
        // A leading 00 becomes +, e.g. "0086 13800000000" becomes "+8613800000000", which then
        // skips the +86 step below.
        if (compact.startsWith("00")) compact = "+" + compact.substring(2);
        // 本地手机号补全 +86 前缀。
        if (compact.matches("1[3-9][0-9]{9}")) compact = "+86" + compact;
        if (compact.length() > 64 || !compact.matches("\\+?[0-9]+")) return "";
        return compact;
    }

    /**
     * Runs of * collapse to one, so "1**8" is stored as "1*8"; a pattern that is only "+86" or
     * "0086" strips to empty and is rejected.
     */
    public static String normalizePattern(String input) {
        if (input == null) throw new IllegalArgumentException("请输入号码规则");
        String compact = input.replaceAll("[\\s()（）-]", "").replaceAll("\\*+", "*");
        if (compact.isEmpty() || compact.length() > 64 || !compact.matches("\\+?[0-9*]+"))
            throw new IllegalArgumentException("只支持数字、开头的 + 和通配符 *");
        // 规则统一保存为本地格式，去掉 +86 或 0086 前缀。
        String stored = localNumber(compact);
        if (stored.isEmpty()) throw new IllegalArgumentException("请输入完整号码规则");
        return stored;
    }

    private static String localNumber(String number) {
        return number.startsWith("+86") ? number.substring(3)
                : number.startsWith("0086") ? number.substring(4) : number;
    }

    /**
     * The pattern is normalized again here, and an invalid one just never matches. The number
     * loses separators and a +86 or 0086 prefix only, so other 00 prefixes stay as written.
     */
    public static boolean matches(String pattern, String number) {
        if (number == null || number.isEmpty()) return false;
        try {
            pattern = normalizePattern(pattern);
        } catch (IllegalArgumentException unused) {
            return false;
        }
        number = number.replaceAll("[\\s()（）-]", "");
        number = localNumber(number);
        if (number.isEmpty() || !number.matches("\\+?[0-9]+")) return false;
        // 不使用正则的通配符匹配，* 可回退重试。
        int n = 0, p = 0, star = -1, mark = 0;
        while (n < number.length()) {
            if (p < pattern.length() && pattern.charAt(p) == number.charAt(n)) { p++; n++; }
            else if (p < pattern.length() && pattern.charAt(p) == '*') { star = p++; mark = n; }
            else if (star >= 0) { p = star + 1; n = ++mark; }
            else return false;
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') p++;
        // Trailing * are skipped first, so "138*" also matches "138" itself.
        return p == pattern.length();
    }
}
