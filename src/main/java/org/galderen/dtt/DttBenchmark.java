/*
 * Runs a one-shot leaf-update benchmark on the server level from m_129783_(). It scans chunks
 * around the spawn chunk for DynamicLeavesBlock positions and runs updateAllLeaves over them in
 * warmup rounds. It then resets DttMetrics and times the measured rounds. Finally it logs the
 * total call count, elapsed milliseconds, the optimized flag and the metrics snapshot, then calls
 * m_7570_(false) on the server.
 */
package org.galderen.dtt;

import com.ferreusveritas.dynamictrees.block.leaves.DynamicLeavesBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public final class DttBenchmark {
    /**
     * Chunks from center-6 to center+6 on each axis, so the scan covers a 13 by 13 grid of chunks
     * and every y in the level's range, unless the cap is hit first.
     */
    private static final int RADIUS_CHUNKS = 6;
    private static final int MAX_LEAF_CALLS = 2_048;
    private static final int WARMUP_ROUNDS = 2;
    private static final int MEASURE_ROUNDS = 5;

    private DttBenchmark() {}

    public static void run(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        BlockPos spawn = level.m_220360_();
        int centerChunkX = spawn.m_123341_() >> 4;
        int centerChunkZ = spawn.m_123343_() >> 4;
        // Fixed seed, so every run feeds the leaf updates the same random sequence.
        RandomSource random = RandomSource.m_216335_(3447L);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        List<BlockPos> positions = new ArrayList<>(MAX_LEAF_CALLS);

        outer:
        for (int chunkZ = centerChunkZ - RADIUS_CHUNKS; chunkZ <= centerChunkZ + RADIUS_CHUNKS; chunkZ++) {
            for (int chunkX = centerChunkX - RADIUS_CHUNKS; chunkX <= centerChunkX + RADIUS_CHUNKS; chunkX++) {
                for (int y = level.m_141937_(); y < level.m_151558_(); y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            cursor.m_122178_((chunkX << 4) + x, y, (chunkZ << 4) + z);
                            BlockState state = level.m_8055_(cursor);
                            if (state.m_60734_() instanceof DynamicLeavesBlock) {
                                positions.add(new BlockPos(cursor));
                                if (positions.size() >= MAX_LEAF_CALLS) {
                                    // Stops all five loops at once when the cap is reached, so
                                    // later chunks are never scanned.
                                    break outer;
                                }
                            }
                        }
                    }
                }
            }
        }

        for (int round = 0; round < WARMUP_ROUNDS; round++) {
            invoke(level, positions, random);
        }

        // Metrics are reset only after warmup, so the snapshot counts only the measured rounds;
        // the logged call total is positions.size() times 5, for example 2048 positions give 10240
        // calls.
        DttMetrics.reset();
        long started = System.nanoTime();
        for (int round = 0; round < MEASURE_ROUNDS; round++) {
            invoke(level, positions, random);
        }
        long elapsed = System.nanoTime() - started;

        DynamicTreesTweaks.LOGGER.info(
                "Benchmark leaves calls={} measureMs={} optimized={} metrics={}",
                positions.size() * MEASURE_ROUNDS,
                elapsed / 1_000_000L,
                DttConfig.optimizedLeaves(),
                DttMetrics.snapshot());
        server.m_7570_(false);
    }

    private static void invoke(ServerLevel level, List<BlockPos> positions, RandomSource random) {
        for (BlockPos position : positions) {
            // The state is read again on every round because earlier updates may have changed the
            // block; positions that no longer hold DynamicLeavesBlock are skipped, yet still count
            // in the logged call total.
            BlockState state = level.m_8055_(position);
            if (state.m_60734_() instanceof DynamicLeavesBlock leaves) {
                leaves.updateAllLeaves(level, position, state, random, true);
            }
        }
    }
}
