/*
 * Classifies free text with static, stateless rules: a one-time code near a keyword, a link or
 * share token that belongs to a known app, a map link and its app package, or a single-line
 * address. Every entry point first passes text through bounded, which caps it at 4096 characters
 * and strips it, so work and results are bounded for long input. address reuses mapOwner, firstUrl
 * and otp to rule text in or out before its own patterns.
 */
package dev.local.sunwindowdemo.features.suggestions;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Recognizes one-time codes, app links, map links and addresses in text. */
public final class SuggestionRules {
    /**
     * When token is true, value is the whole text rather than a URL.
     */
    public record Link(String packageName, String value, boolean token) {}

    private record App(String pkg, String[] domains, String[] tokens) {}

    /**
     * Order matters: link returns the first entry whose domain or token matches.
     */
    private static final App[] APPS = {
            new App("com.taobao.taobao", new String[]{"taobao.com", "tmall.com", "tb.cn"},
                    new String[]{"淘口令", "淘宝", "天猫"}),
            new App("com.jingdong.app.mall", new String[]{"jd.com", "jd.cn", "3.cn"}, new String[]{"京东"}),
            new App("com.xunmeng.pinduoduo", new String[]{"pinduoduo.com", "yangkeduo.com"}, new String[]{"拼多多"}),
            new App("com.ss.android.ugc.aweme", new String[]{"douyin.com", "iesdouyin.com"}, new String[]{"抖音"}),
            new App("com.smile.gifmaker", new String[]{"kuaishou.com", "gifshow.com"}, new String[]{"快手"}),
            new App("tv.danmaku.bili", new String[]{"bilibili.com", "b23.tv"}, new String[0]),
            new App("com.xingin.xhs", new String[]{"xiaohongshu.com", "xhslink.com"}, new String[]{"小红书"}),
            new App("com.zhihu.android", new String[]{"zhihu.com", "zhihu.link"}, new String[0]),
            new App("com.sina.weibo", new String[]{"weibo.com", "weibo.cn", "t.cn"}, new String[0]),
            new App("com.sankuai.meituan", new String[]{"meituan.com", "meituan.net", "dpurl.cn", "dianping.com"},
                    new String[]{"美团"}),
    };

    /**
     * A match stops at whitespace, angle brackets, quotes, the ideographic space and common CJK
     * punctuation.
     */
    private static final Pattern URL = Pattern.compile(
            "https?://[^\\s<>\\\"\\u3000，。；！？、（）【】]+", Pattern.CASE_INSENSITIVE);
    /**
     * The lookarounds reject runs that touch more digits, so a 9-digit number yields no code at
     * all rather than part of one.
     */
    private static final Pattern CODE = Pattern.compile("(?<![0-9])([0-9]{4,8})(?![0-9])");
    private static final Pattern KEYWORD = Pattern.compile(
            "验证码|校验码|动态码|动态密码|一次性密码|verification\\s*code|one[- ]time|\\botp\\b",
            Pattern.CASE_INSENSITIVE);

    private SuggestionRules() {
    }

    public static String bounded(String text) {
        if (text == null) return "";
        return text.substring(0, Math.min(4096, text.length())).strip();
    }

    public static String otp(String text, boolean fixed) {
        String source = bounded(text);
        StringBuilder normalized = new StringBuilder();
        // Full-width digits are folded to ASCII digits.
        for (char value : source.toCharArray()) {
            // U+FF10 minus 0xFEE0 is U+0030, so each full-width digit maps to its ASCII
            // counterpart.
            normalized.append(value >= '０' && value <= '９' ? (char) (value - 0xfee0) : value);
        }
        String value = normalized.toString();
        Matcher keyword = KEYWORD.matcher(value);
        String result = null;
        int bestDistance = Integer.MAX_VALUE;
        // Every code is scored against every keyword match. The score is the gap in characters,
        // plus 16 if the code comes first. Gaps over 32 are ignored, and on a tie the first code
        // found is kept. Example: in "Your verification code is 482910" the keyword ends at 22 and
        // the code starts at 26, so the score is 4.
        while (keyword.find()) {
            Matcher code = CODE.matcher(value);
            while (code.find()) {
                int distance = code.start() >= keyword.end()
                        ? code.start() - keyword.end()
                        : keyword.start() - code.end();
                int score = distance + (code.start() < keyword.start() ? 16 : 0);
                if (distance >= 0 && distance <= 32 && score < bestDistance) {
                    bestDistance = score;
                    result = code.group(1);
                }
            }
        }
        return result;
    }

    public static String host(String value) {
        try {
            // Malformed input makes URI.create throw, which yields an empty host.
            String host = URI.create(value).getHost();
            return host == null ? "" : host.toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return "";
        }
    }

    public static boolean domain(String host, String target) {
        // Matches the domain itself or any subdomain; because of the required dot, "notjd.com"
        // does not match "jd.com".
        return host.equals(target) || host.endsWith("." + target);
    }

    public static String firstUrl(String text) {
        Matcher match = URL.matcher(bounded(text));
        if (!match.find()) return null;
        return match.group().replaceAll("[)）\\]】>,，。；;！!？?]+$", "");
    }

    public static Link link(String text) {
        text = bounded(text);
        Matcher match = URL.matcher(text);
        // Every URL in the text is tried against the domain table before any token rule runs.
        while (match.find()) {
            String url = match.group().replaceAll("[)）\\]】>,，。；;！!？?]+$", "");
            String host = host(url);
            for (App app : APPS) {
                for (String domain : app.domains) {
                    if (domain(host, domain)) return new Link(app.pkg, url, false);
                }
            }
        }
        // Text that has a URL, none of which matched, gets no token fallback.
        if (firstUrl(text) != null) return null;
        for (App app : APPS) {
            for (String token : app.tokens) {
                // The text must be more than four characters longer than the token, so a bare app
                // name alone is not treated as a share code.
                if (text.contains(token) && text.length() > token.length() + 4) {
                    return new Link(app.pkg, text, true);
                }
            }
        }
        // An 8 to 24 character alphanumeric code between currency signs is credited to the same
        // package as the first APPS entry.
        if (text.matches("(?s).*[¥￥₤$][A-Za-z0-9]{8,24}[¥￥₤$].*")) {
            return new Link("com.taobao.taobao", text, true);
        }
        return null;
    }

    public static String mapOwner(String text) {
        // Only the first URL in the text decides the map app.
        String url = firstUrl(text);
        if (url == null) return null;
        String host = host(url);
        if (domain(host, "amap.com")) return "com.autonavi.minimap";
        if (domain(host, "map.baidu.com") || domain(host, "map.n.shifen.com")) {
            return "com.baidu.BaiduMap";
        }
        if (domain(host, "map.qq.com")) return "com.tencent.map";
        if (domain(host, "maps.google.com") || domain(host, "maps.app.goo.gl")
                || domain(host, "maps.google.cn")) {
            return "com.google.android.apps.maps";
        }
        return null;
    }

    public static String address(String text) {
        text = bounded(text);
        // Text with a recognised map link is returned whole as the address.
        if (mapOwner(text) != null) return text;
        // Multi-line text, text with a URL, text made only of digits and separators, and text
        // containing a one-time code are all rejected.
        if (text.length() < 2 || text.length() > 120 || text.contains("\n")
                || firstUrl(text) != null || text.matches("[0-9\\s+.,-]+")
                || otp(text, true) != null) {
            return null;
        }
        // The whole text must match. One form is Han characters ending in a place suffix, then
        // optional numbered units. The other is an English street line such as "12 Baker Street".
        boolean markedAddress = text.matches("[\\p{IsHan}]{2,}(?:[省市区县镇乡村路街巷店站园厦馆湾桥山湖岛院楼]|广场|中心|商场|公园|景点|学校|大学|医院|机场|酒店|餐厅|小区|公司)(?:[0-9]+(?:号|栋|单元|室|楼|层|门))*")
                || text.matches("(?i)\\d+[a-z]?[- ]+[a-z][a-z .'-]*\\s(?:street|st|road|rd|avenue|ave|lane|ln|drive|dr|boulevard|blvd|way|court|ct|place|pl|square|sq|parkway|pkwy)\\b.*");
        return markedAddress ? text : null;
    }
}
