/*
 * Stand-in for Minecraft 1.20.1's Level (SRG member names): block states by position, chunks loaded where it holds
 * blocks, a game time and one light level.
 */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Level implements LevelAccessor {
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Set<Long> chunks = new HashSet<>();
    private long gameTime;
    public int light = 15;

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_121878_());
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (state.m_60795_()) {
            return blocks.remove(pos.m_121878_()) != null;
        }
        chunks.add(chunkKey(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        return blocks.put(pos.m_121878_(), state) != state;
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        return chunks.contains(chunkKey(chunkX, chunkZ));
    }

    public long m_46467_() {
        return gameTime;
    }

    public void tickTime() {
        gameTime++;
    }

    /** The sky light reaching a position: the level's one light value. */
    public int lightAt(BlockPos pos) {
        return light;
    }

    /** Every position that holds a block, packed. */
    public Set<Long> positions() {
        return blocks.keySet();
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
