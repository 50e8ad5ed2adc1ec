/*
 * Indexes icon images inside the ZIP saved as source.zip in a working directory, which the archive
 * owns and deletes on close. The constructor scans entries into one Source per container folder,
 * each holding package-named Pairs of 0.png and 1.png paths. If nothing is found, a single entry
 * named icons is copied to inner.zip, which replaces the open zip and is scanned again. image()
 * later streams one entry under a size cap. Every copy and scan step polls the cancel flag and the
 * thread's interrupt status.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** 只保留 ZIP 索引和扫描结果；原始 ZIP 留在磁盘，按需流式读取。 */
public final class IconArchive implements AutoCloseable {
    /**
     * 512 << 20 is 536,870,912 bytes, the cap for the extracted inner archive.
     */
    static final long MAX_ARCHIVE = 512L << 20;
    static final int MAX_ENTRIES = 60_000;
    static final long MAX_IMAGE = 8L << 20;
    /**
     * Needs at least two dot-separated identifiers, so com.example matches but a single word does
     * not.
     */
    private static final Pattern PACKAGE = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+");
    public final List<Source> sources = new ArrayList<>();
    private final File directory;
    /**
     * Not final, because the constructor can swap it for the inner archive.
     */
    private ZipFile zip;
    public IconArchive(File directory, AtomicBoolean cancelled) throws IOException {
        this.directory = directory;
        try {
            zip = new ZipFile(new File(directory, "source.zip"));
            scan(cancelled);
            if (sources.isEmpty()) {
                // 未直接找到图标时，查找唯一一个名为 icons 的内层压缩包，解出后重新扫描。
                ZipEntry icons = null;
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory() && (entry.getName().equals("icons") || entry.getName().endsWith("/icons"))) {
                        if (icons != null) throw new IOException("包含多个内层图标包，请先解压并选择其中一个");
                        icons = entry;
                    }
                }
                if (icons != null) {
                    File inner = new File(directory, "inner.zip");
                    try (InputStream in = zip.getInputStream(icons); OutputStream out = new FileOutputStream(inner)) {
                        copy(in, out, MAX_ARCHIVE, cancelled);
                    }
                    // Closes the outer zip before replacing it so its handle is not lost;
                    // source.zip itself stays on disk until close().
                    zip.close();
                    zip = new ZipFile(inner);
                    // sources is still empty here, so the rescan fills it only from the inner
                    // archive.
                    scan(cancelled);
                }
            }
            if (sources.isEmpty()) throw new IOException("未找到按包名排列的 0.png 和 1.png 图标");
        } catch (IOException | RuntimeException e) {
            // Also deletes the working directory, so a failed import leaves no files behind.
            close();
            throw e;
        }
    }

    /**
     * Entries are counted before their paths are checked, and one unsafe path aborts the whole
     * scan rather than being skipped.
     */
    private void scan(AtomicBoolean cancelled) throws IOException {
        Map<String, Map<String, Pair>> index = new TreeMap<>();
        Enumeration<? extends ZipEntry> enumeration = zip.entries();
        int entries = 0;
        while (enumeration.hasMoreElements()) {
            check(cancelled);
            if (++entries > MAX_ENTRIES) throw new IOException("压缩包条目过多");
            ZipEntry entry = enumeration.nextElement();
            String name = entry.getName();
            if (!safePath(name)) throw new IOException("压缩包包含异常路径");
            if (entry.isDirectory()) continue;
            int slot = name.endsWith("/0.png") ? 0 : name.endsWith("/1.png") ? 1 : -1;
            if (slot < 0) continue;
            // Drops the six characters of /0.png or /1.png; themes/dark/icons/com.a.b/1.png gives
            // package com.a.b and container themes/dark/icons/, while a root-level entry gives
            // container "".
            String stem = name.substring(0, name.length() - 6);
            int slash = stem.lastIndexOf('/') + 1;
            String packageName = stem.substring(slash);
            if (!validPackage(packageName)) continue;
            String container = stem.substring(0, slash);
            if (container.contains("layer_animating_icons/") || container.contains("fancy_icons/")) continue;
            Pair pair = index.computeIfAbsent(container, new Function<String, Map<String, Pair>>() {
                public Map<String, Pair> apply(String key) { return new TreeMap<>(); }
            }).computeIfAbsent(packageName, new Function<String, Pair>() {
                public Pair apply(String key) { return new Pair(key); }
            });
            // A second entry for the same slot makes the pair incomplete instead of choosing one.
            if (pair.paths[slot] != null) pair.duplicate = true;
            pair.paths[slot] = name;
        }
        // Both maps are TreeMaps, so sources come out sorted by container and pairs by package
        // name.
        for (Map.Entry<String, Map<String, Pair>> e : index.entrySet())
            sources.add(new Source(e.getKey(), new ArrayList<>(e.getValue().values())));
    }

    byte[] image(Pair pair, int slot, AtomicBoolean cancelled) throws IOException {
        ZipEntry entry = zip.getEntry(pair.paths[slot]);
        // An unknown size of -1 passes this check; copy then enforces the same limit while
        // streaming.
        if (entry == null || entry.getSize() > MAX_IMAGE) throw new IOException("图像超过大小限制");
        try (InputStream in = zip.getInputStream(entry); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            copy(in, out, MAX_IMAGE, cancelled);
            return out.toByteArray();
        }
    }

    static long copy(InputStream in, OutputStream out, long limit, AtomicBoolean cancelled) throws IOException {
        byte[] buffer = new byte[32 << 10];
        long total = 0;
        for (int r; (r = in.read(buffer)) != -1; ) {
            check(cancelled);
            total += r;
            // The limit is checked before writing, so output never holds more than limit bytes.
            if (total > limit) throw new IOException("文件超过导入大小限制");
            out.write(buffer, 0, r);
        }
        // Catches a cancel that arrives after the final read.
        check(cancelled);
        return total;
    }

    static boolean validPackage(String text) {
        return text != null && text.length() <= 240 && PACKAGE.matcher(text).matches();
    }

    static boolean safePath(String name) {
        if (name.isEmpty() || name.length() > 1024 || name.startsWith("/") || name.contains("\\") || name.contains(":")) return false;
        // split drops trailing empty strings, so a directory name like icons/ passes while a//b is
        // rejected.
        for (String part : name.split("/")) if (part.equals("..") || part.equals(".") || part.isEmpty()) return false;
        return true;
    }

    static void check(AtomicBoolean cancelled) {
        if (cancelled.get() || Thread.currentThread().isInterrupted())
            throw new CancellationException("已取消导入");
    }

    public interface Progress { void update(String phase, int done, int total); }

    public static final class Source {
        public final String key, title;
        public final List<Pair> pairs;
        Source(String key, List<Pair> pairs) {
            this.key = key; this.pairs = pairs;
            int themes = key.indexOf("themes/");
            // A key of themes/dark/icons/ becomes the theme label with dark, because the regex
            // removes a trailing /icons/.
            String label = themes >= 0 ? "主题 · " + key.substring(themes + 7).replaceAll("/icons/$", "") :
                key.isEmpty() ? "图标目录" : key.endsWith("/icons/") || key.equals("icons/") ? "基础图标 · " + key : key;
            title = label;
        }
        public int completeCount() {
            int count = 0;
            for (Pair pair : pairs) if (pair.complete()) count++;
            return count;
        }
    }

    public static final class Pair {
        public final String packageName;
        final String[] paths = new String[2];
        boolean duplicate;
        Pair(String packageName) { this.packageName = packageName; }
        /**
         * A pair is usable only with both images present and no duplicate slot.
         */
        public boolean complete() { return !duplicate && paths[0] != null && paths[1] != null; }
    }

    @Override public void close() {
        // Close errors are ignored so that the directory is still deleted.
        try { if (zip != null) zip.close(); } catch (IOException ignored) {}
        delete(directory);
    }

    static void delete(File file) {
        // listFiles returns null for plain files, so recursion stops there; failed deletions are
        // not reported.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
