/* Stand-in for Minecraft 1.21's Level (Mojang names): a map of positions to block states, with time and light. */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Level implements LevelAccessor {
    public final Map<Long, BlockState> blocks = new HashMap<>();
    private final Set<Long> chunks = new HashSet<>();
    private final int light;
    private long gameTime;

    public Level(int light) {
        this.light = light;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void tick() {
        gameTime++;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), Block.AIR.defaultBlockState());
    }

    /**
     * Ignores flags, so no neighbour updates happen, and returns true even when the same state is
     * set again, where Minecraft returns false for an unchanged state.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) {
            return blocks.remove(pos.asLong()) != null;
        }
        blocks.put(pos.asLong(), state);
        // A block keeps its chunk and the chunks around it loaded
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                chunks.add(chunkKey((pos.getX() >> 4) + x, (pos.getZ() >> 4) + z));
            }
        }
        return true;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunks.contains(chunkKey(chunkX, chunkZ));
    }

    @Override
    public int getLight(BlockPos pos) {
        return light;
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | (chunkZ & 0xFFFFFFFFL);
    }
}
