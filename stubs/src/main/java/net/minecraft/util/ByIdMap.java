// Stand-in for Minecraft's net.minecraft.util.ByIdMap: looks values up by their integer id.
package net.minecraft.util;

import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

public final class ByIdMap {
    private ByIdMap() {}

    /** Ids 0..n-1 map to the values in id order; an id outside that range follows the strategy. */
    public static <T> IntFunction<T> continuous(ToIntFunction<T> keyExtractor, T[] values, OutOfBoundsStrategy strategy) {
        @SuppressWarnings("unchecked")
        T[] sorted = (T[]) new Object[values.length];
        for (T v : values) {
            int id = keyExtractor.applyAsInt(v);
            if (id < 0 || id >= values.length) throw new IllegalArgumentException("Values are not continous, found index " + id + " for value: " + v);
            sorted[id] = v;
        }
        // Minecraft throws when an id has no value; here two values sharing an id leave a null
        // slot.
        int n = sorted.length;
        return switch (strategy) {
            case ZERO -> id -> id >= 0 && id < n ? sorted[id] : sorted[0];
            case WRAP -> id -> sorted[Math.floorMod(id, n)];
            case CLAMP -> id -> sorted[Math.min(Math.max(id, 0), n - 1)];
        };
    }

    public enum OutOfBoundsStrategy {
        ZERO, WRAP, CLAMP
    }
}
