/* Stand-in for Minecraft 1.21's Property (Mojang names): a block state property and its allowed values. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class Property<T> {
    private final List<T> values;

    public Property(List<T> values) {
        this.values = values;
    }

    public List<T> getPossibleValues() {
        return values;
    }
}
