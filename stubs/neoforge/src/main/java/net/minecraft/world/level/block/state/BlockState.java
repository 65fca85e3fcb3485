/* Stand-in for Minecraft 1.21's BlockState (Mojang names): a block plus property values, interned by the block. */
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block == Block.AIR;
    }

    public boolean canBeReplaced() {
        return block.replaceable;
    }

    /**
     * A property the state lacks gives null here, where Minecraft throws IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) {
        return (T) values.get(property);
    }

    /**
     * A property the block lacks is simply added here, where Minecraft throws.
     */
    public <T> BlockState setValue(Property<T> property, T value) {
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException(value + " is not a possible value");
        }
        Map<Property<?>, Object> next = new HashMap<>(values);
        next.put(property, value);
        return block.state(next);
    }
}
