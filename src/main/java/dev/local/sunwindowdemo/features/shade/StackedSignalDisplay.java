/*
 * Derives an adjusted copy of a two-SIM signal object in which each SIM's bar level can be
 * replaced by a caller-supplied resolver, and maps adjusted copies back to their originals.
 * Reflection on the three passed classes reads the primary and secondary cell entries and their
 * subscription ids, and builds new cell and pair instances. A static parser method turns the pairs
 * into the replacement signal object. The copies list is shared by both public methods and ties
 * each live adjusted object to its source, so repeated adjustment always starts from the
 * unadjusted value.
 */
package dev.local.sunwindowdemo.features.shade;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntBinaryOperator;

final class StackedSignalDisplay {
    private final List<Copy> copies = new ArrayList<>();
    private final Field primary;
    private final Field secondary;
    private final Field primarySub;
    private final Field secondarySub;
    private final Field level;
    private final Field count;
    private final Field changing;
    private final Field exclamation;
    private final Constructor<?> cellular;
    private final Constructor<?> pair;
    private final Method parse;

    StackedSignalDisplay(Class<?> signal, Class<?> cell, Class<?> entry, Method parser) throws Exception {
        primary = field(signal, "primary");
        secondary = field(signal, "secondary");
        primarySub = field(signal, "primarySubId");
        secondarySub = field(signal, "secondarySubId");
        level = field(cell, "level");
        count = field(cell, "numberOfLevels");
        changing = field(cell, "carrierNetworkChange");
        exclamation = field(cell, "showExclamationMark");
        cellular = cell.getDeclaredConstructor(int.class, int.class, boolean.class, boolean.class);
        pair = entry.getDeclaredConstructor(Object.class, Object.class);
        parse = parser;
    }

    Object original(Object value) {
        // Drops entries whose adjusted copy has been garbage-collected before the lookup.
        copies.removeIf(item -> item.adjusted().get() == null);
        // Identity comparison, so only the exact instance handed out by adjust maps back to its
        // source; any other value is returned as is.
        for (Copy item : copies) if (item.adjusted().get() == value) return item.original();
        return value;
    }

    Object adjust(Object value, IntBinaryOperator resolver) throws Exception {
        // Unwrapping first keeps adjustments from stacking when an already adjusted object is
        // passed back in.
        Object source = original(value);
        if (source == null) return null;
        Object noticePrimary = primary.get(source);
        Object noticeSecondary = secondary.get(source);
        int activePrimary = primarySub.getInt(source);
        int activeSecondary = secondarySub.getInt(source);
        // A negative id on either side, or both sides on the same id, leaves the source untouched.
        if (activePrimary < 0 || activeSecondary < 0 || activePrimary == activeSecondary) return source;
        Object signalPrimary = cell(noticePrimary, activePrimary, resolver);
        Object signalSecondary = cell(noticeSecondary, activeSecondary, resolver);
        // cell returns its argument unchanged when no new level applies, so identity here means
        // nothing changed and no new object is built.
        if (signalPrimary == noticePrimary && signalSecondary == noticeSecondary) return source;
        // Invoked with a null receiver, so the parser is a static method; it gets two
        // (subscription id, cell) pairs in primary-then-secondary order.
        Object adjusted = parse.invoke(null, List.of(
                pair.newInstance(activePrimary, signalPrimary), pair.newInstance(activeSecondary, signalSecondary)));
        if (adjusted == null) return source;
        // Reusing an equal copy made from the same source gives callers a stable instance across
        // calls.
        for (Copy item : copies) {
            Object live = item.adjusted().get();
            if (item.original() == source && adjusted.equals(live)) return live;
        }
        // The adjusted copy is held weakly, so the entry lives only as long as some caller still
        // references it.
        copies.add(new Copy(new WeakReference<>(adjusted), source));
        return adjusted;
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field result = owner.getDeclaredField(name);
        result.setAccessible(true);
        return result;
    }

    private Object cell(Object value, int active, IntBinaryOperator resolver) throws Exception {
        int slots = count.getInt(value);
        int noticeBars = level.getInt(value);
        // Cells in a carrier network change, and cells with a level count other than 5 or 6, pass
        // through.
        if (changing.getBoolean(value) || (slots != 5 && slots != 6)) return value;
        // The resolver gets the level count in the high byte and the current level in the low byte.
        int desired = resolver.applyAsInt(noticeBars | (slots << 8), active) & 0xff;
        // A level equal to the current one, or outside 0 to slots - 1, keeps the original cell.
        if (desired == noticeBars || desired < 0 || desired >= slots) return value;
        return cellular.newInstance(desired, slots, exclamation.getBoolean(value), false);
    }

    private record Copy(WeakReference<Object> adjusted, Object original) {}
}
