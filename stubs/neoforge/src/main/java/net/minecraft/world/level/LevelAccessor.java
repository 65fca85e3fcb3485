/* Stand-in for Minecraft 1.21's LevelAccessor (Mojang names): block states, chunk presence and light. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor {
    BlockState getBlockState(BlockPos pos);

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean hasChunk(int chunkX, int chunkZ);

    int getLight(BlockPos pos);
}
