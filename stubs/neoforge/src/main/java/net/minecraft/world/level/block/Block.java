/* Stand-in for Minecraft 1.21's Block (Mojang names): a block kind that interns its states. */
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    /**
     * Minecraft keeps air in Blocks.AIR as an AirBlock; here it is a replaceable plain Block.
     */
    public static final Block AIR = new Block(true);

    public final boolean replaceable;
    private final Map<Map<Property<?>, Object>, BlockState> states = new ConcurrentHashMap<>();
    protected BlockState defaultState = state(Map.of());

    public Block(boolean replaceable) {
        this.replaceable = replaceable;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public BlockState state(Map<Property<?>, Object> values) {
        return states.computeIfAbsent(Map.copyOf(values), copy -> new BlockState(this, copy));
    }
}
