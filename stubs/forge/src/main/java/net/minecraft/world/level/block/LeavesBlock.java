/* Stand-in for Minecraft 1.20.1's LeavesBlock: its distance property, which Dynamic Trees uses as hydration. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class LeavesBlock extends Block {
    public static final Property<Integer> f_54418_ = Property.ofRange("distance", 1, 7);

    public LeavesBlock(String name) {
        super(name, false, false, f_54418_);
    }
}
