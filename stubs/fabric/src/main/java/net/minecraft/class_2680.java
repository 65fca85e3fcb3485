/* Stand-in for Minecraft 1.21's BlockState (intermediary names): a block plus property values, interned. */
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_2680 {
    private static final Map<List<Object>, class_2680> INTERNED = new ConcurrentHashMap<>();
    private final Block block;
    private final Map<Property<?>, Object> values;

    private class_2680(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = values;
    }

    static class_2680 of(Block block, Map<Property<?>, Object> values) {
        return INTERNED.computeIfAbsent(List.of(block, values), key -> new class_2680(block, values));
    }

    public Block getBlock() {
        return block;
    }

    /**
     * Missing properties give null here and with adds any property, where Minecraft's BlockState
     * throws IllegalArgumentException in both cases.
     */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(Property<T> property) {
        return (T) values.get(property);
    }

    public <T extends Comparable<T>> class_2680 with(Property<T> property, T value) {
        Map<Property<?>, Object> changed = new HashMap<>(values);
        changed.put(property, value);
        return of(block, Map.copyOf(changed));
    }

    public boolean method_26215() {
        return block.air;
    }

    public boolean method_45474() {
        return block.replaceable;
    }
}
