/*
 * Keeps a bounded landscape memory keyed by UID, package and component, and persists it as JSON
 * through an AtomicFile. remember moves each changed key to the end, so the oldest-changed entries
 * are evicted past 512. load merges stored booleans without overwriting entries already in memory.
 * flush takes a snapshot under the lock and writes it outside the lock.
 */
package dev.local.sunwindowdemo;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/** Durable, bounded orientation memory keyed by uid, package and component. */
final class WindowOrientation {
    private final AtomicFile file;
    private final LinkedHashMap<String, Boolean> values = new LinkedHashMap<>();

    WindowOrientation(File file) { this.file = new AtomicFile(file); }

    private static String key(int uid, String pkg, String component) {
        // Colon-joined, for example uid 10123 gives "10123:pkg:component".
        return uid + ":" + pkg + ":" + component;
    }

    synchronized Boolean get(int uid, String pkg, String component) {
        return values.get(key(uid, pkg, component));
    }

    /** @return true when the remembered value changed. */
    boolean remember(int uid, String pkg, String component, boolean landscape) {
        synchronized (this) {
            String target = key(uid, pkg, component);
            // equals on a missing key compares with null and fails, so a first value is always
            // stored.
            if (Boolean.valueOf(landscape).equals(values.get(target))) return false;
            // Removed before put, because re-putting an existing key would not move it to the end
            // of insertion order.
            values.remove(target);
            values.put(target, landscape);
            while (values.size() > 512) values.remove(values.keySet().iterator().next());
        }
        return true;
    }

    /** Loads at most 512 boolean entries; other values are skipped. */
    void load() throws Exception {
        if (!file.getBaseFile().exists()) return;
        byte[] data;
        // Reads one byte past the 128 KiB limit so an oversized file can be detected rather than
        // truncated.
        try (var input = file.openRead()) { data = input.readNBytes(128 * 1024 + 1); }
        if (data.length > 128 * 1024) throw new IOException("orientation memory too large");
        JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
        synchronized (this) {
            Iterator<String> keys = root.keys();
            // Stops at 512 entries; putIfAbsent keeps values that remember set before loading.
            while (keys.hasNext() && values.size() < 512) {
                String key = keys.next();
                Object value = root.get(key);
                if (value instanceof Boolean b) values.putIfAbsent(key, b);
            }
        }
    }

    /** Atomically writes the current snapshot. */
    void flush() throws Exception {
        JSONObject root = new JSONObject();
        synchronized (this) {
            for (var entry : values.entrySet()) root.put(entry.getKey(), entry.getValue());
        }
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (Exception e) {
            // failWrite drops the partial write so the previous file stays in place; the error is
            // then rethrown.
            if (out != null) file.failWrite(out);
            throw e;
        }
    }
}
