/* Stand-in for Dynamic Trees 1.20.1's PalmLeavesProperties: only its palm fronds block with the frond direction (0: none). */
package com.ferreusveritas.dynamictrees.block.leaves;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class PalmLeavesProperties {
    public static class DynamicPalmLeavesBlock extends Block {
        public static final Property<Integer> DIRECTION = Property.ofRange("direction", 0, 8);

        public DynamicPalmLeavesBlock(String name) {
            super(name, false, false, DIRECTION);
        }
    }
}
