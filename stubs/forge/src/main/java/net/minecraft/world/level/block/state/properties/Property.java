/* Stand-in for Minecraft 1.20.1's block state Property: a name and its allowed values. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * Compares by identity here, where Minecraft's Property compares by value class and name.
 */
public final class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    public Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public static Property<Integer> ofRange(String name, int min, int max) {
        return new Property<>(name, java.util.stream.IntStream.rangeClosed(min, max).boxed().toList());
    }

    public List<T> values() {
        return values;
    }

    @Override
    public String toString() {
        return name;
    }
}
