/* Stand-in for Minecraft 1.21's LeavesBlock (Mojang names): leaves with the DISTANCE property (1..7). */
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class LeavesBlock extends Block {
    public static final Property<Integer> DISTANCE = new Property<>(List.of(1, 2, 3, 4, 5, 6, 7));

    public LeavesBlock() {
        super(false);
        defaultState = state(Map.of(DISTANCE, 7));
    }
}
