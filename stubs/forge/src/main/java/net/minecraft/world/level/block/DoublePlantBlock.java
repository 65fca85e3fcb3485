/* Stand-in for Minecraft 1.20.1's DoublePlantBlock: a two-block plant with its half property. */
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

public class DoublePlantBlock extends Block {
    public static final Property<DoubleBlockHalf> f_52858_ = new Property<>("half", List.of(DoubleBlockHalf.LOWER, DoubleBlockHalf.UPPER));

    public DoublePlantBlock(String name, boolean replaceable) {
        super(name, false, replaceable, f_52858_);
    }
}
