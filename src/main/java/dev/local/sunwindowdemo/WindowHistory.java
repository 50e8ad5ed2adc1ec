/*
 * Remembers tasks that entered windowed form, keyed by task id in insertion order, until
 * fullscreenReady sees the task settled in fullscreen or removed drops it. Every method locks the
 * instance, and the list and id accessors return copies.
 */
package dev.local.sunwindowdemo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Windowed tasks remembered until they are back in fullscreen or removed. */
final class WindowHistory {
    record Entry(int taskId, int userId, String pkg, String component, String baseId) {}

    private final Map<Integer, Entry> entries = new LinkedHashMap<>();

    synchronized void windowed(Entry entry) { entries.put(entry.taskId(), entry); }
    synchronized Entry get(int taskId) { return entries.get(taskId); }
    /**
     * Removes the entry only when all conditions hold; a task with no entry returns false, so a
     * second call for the same task is false.
     */
    synchronized boolean fullscreenReady(int taskId, boolean pendingRemoval, boolean resumed, boolean fullscreen,
                                         boolean identityMatches, boolean transitionActive) {
        return !pendingRemoval && resumed && fullscreen && identityMatches && !transitionActive
                && entries.remove(taskId) != null;
    }
    synchronized void removed(int taskId) { entries.remove(taskId); }
    synchronized List<Entry> entries() { return new ArrayList<>(entries.values()); }
    /**
     * Sorted ascending, unlike entries(), which keeps insertion order.
     */
    synchronized int[] ids() {
        return entries.keySet().stream().mapToInt(Integer::intValue).sorted().toArray();
    }
}
