/*
 * Removes hidden single-task groups from the launcher's recents list by hooking
 * RecentsView.applyLoadPlan and passing the official method a filtered copy of its list. The
 * constructor resolves the reflective members, install registers the hook, and configure replaces
 * the hidden id set. The hook records each RecentsView it sees in a weak set, and configure walks
 * that set on the main thread to force a reload, so a new set takes effect at once.
 */
package dev.local.sunwindowdemo;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * 在 Launcher 进程内过滤最近任务列表。
 *
 * 在 RecentsView 即将消费 TaskLoadPlan 时删除被隐藏的单任务组；多任务组仍交给
 * 官方代码原样处理。
 */
final class RecentsFilter {
    /**
     * Reflective handles resolved in the constructor, which throws if any is missing, so a built
     * filter always has all of them.
     */
    private final Method plan;
    private final Method contains;
    private final Method tasks;
    private final Method reload;
    private final Field applied;
    private final Consumer<String> log;
    /**
     * Weak keys let a discarded RecentsView be collected instead of being kept alive by this set.
     */
    private final Set<Object> views = Collections.newSetFromMap(new WeakHashMap<>());
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Replaced as a whole with an immutable copy and never mutated, so the hook always reads one
     * consistent set.
     */
    private Set<Integer> hidden = Set.of();

    RecentsFilter(ClassLoader loader, Consumer<String> log) throws Exception {
        this.log = log;
        var view = Class.forName("com.android.quickstep.views.RecentsView", false, loader);
        var group = Class.forName("com.android.quickstep.util.GroupTask", false, loader);
        plan = view.getDeclaredMethod("applyLoadPlan", List.class, int.class);
        plan.setAccessible(true);
        contains = group.getDeclaredMethod("containsTask", int.class);
        tasks = group.getDeclaredMethod("getTasks");
        reload = view.getDeclaredMethod("reloadIfNeeded");
        reload.setAccessible(true);
        applied = view.getDeclaredField("mAppliedTaskListChangeId");
        applied.setAccessible(true);
    }

    /** 安装失败时撤销已注册的 Hook，避免部分 Hook 生效导致状态不完整。 */
    void install(XposedModule module) {
        var handles = new ArrayList<XposedInterface.HookHandle>();
        try {
            handles.add(module.hook(plan)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                var arg = (List<?>) chain.getArg(0);
                // Every view passing through is recorded, even when nothing is hidden, so
                // configure can refresh it later.
                views.add(chain.getThisObject());
                if (hidden.isEmpty() || arg == null) return chain.proceed();
                var changed = new ArrayList<>();
                for (var entry : arg) {
                    // Example: with hidden {7}, the groups [7], [3], [7,9] become [3], [7,9]; a
                    // group is dropped only when it has exactly one task and that task's id is
                    // hidden.
                    if (((List<?>) tasks.invoke(entry)).size() == 1)
                        for (int id : hidden) if ((boolean) contains.invoke(entry, id)) {
                            entry = null;
                            break;
                        }
                    if (entry != null) changed.add(entry);
                }
                return chain.proceed(new Object[]{changed, chain.getArg(1)});
            }));
            log.accept("RECENTS_READY hooks=1");
        } catch (Throwable first) {
            for (var handle : handles) try { handle.unhook(); } catch (Throwable ignored) { }
            throw first;
        }
    }

    /** 更新隐藏集合，并在主线程刷新已挂载视图以立即观察效果。 */
    void configure(Intent config) {
        var value = config.getIntArrayExtra("hiddenTaskIds");
        var requested = new HashSet<Integer>();
        // Negative ids are dropped and duplicates collapse; a missing extra yields an empty set,
        // which turns filtering off.
        if (value != null) for (int id : value) if (id >= 0) requested.add(id);
        if (requested.equals(hidden)) return;
        hidden = Set.copyOf(requested);
        main.post(() -> {
            for (var view : new ArrayList<>(views)) {
                // Setting the applied change id to -1 before reloadIfNeeded makes each view
                // reload, so the hook runs again with the new set; a view that fails is logged and
                // the others still refresh.
                try { applied.setInt(view, -1); reload.invoke(view); }
                catch (Exception e) { log.accept("RECENTS_REFRESH_FAILED " + e.getClass().getSimpleName()); }
            }
            log.accept("RECENTS_FILTER task=" + hidden);
        });
    }
}
