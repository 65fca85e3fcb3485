/* Stand-in for Minecraft 1.20.1's BlockAndTintGetter (SRG member names): reads block states. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockAndTintGetter {
    BlockState m_8055_(BlockPos pos);
}
