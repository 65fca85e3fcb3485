/*
 * Measures server tick time while forcing a fixed number of leaf updates into each tick. start
 * collects DynamicLeavesBlock positions around the spawn chunk and arms shared static state. Each
 * START tick event stamps the time. Each END event runs the leaf calls, times them and accumulates
 * totals and maxima once the warmup ticks are past. After the measured ticks it logs averages and
 * maxima with the metrics snapshot, clears running and calls m_7570_(false) on the server.
 */
package org.galderen.dtt;

import com.ferreusveritas.dynamictrees.api.TreeHelper;
import com.ferreusveritas.dynamictrees.block.leaves.DynamicLeavesBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;

public final class DttTickBenchmark {
    private static final int RADIUS_CHUNKS = 6;
    /**
     * Each system-property setting is clamped: at least one call per tick, no negative warmup, and
     * at least one measured tick, so the averages never divide by zero.
     */
    private static final int MAX_LEAF_CALLS =
            Math.max(1, Integer.getInteger("dtt.tick.calls", 256));
    private static final int WARMUP_TICKS =
            Math.max(0, Integer.getInteger("dtt.tick.warmup", 30));
    private static final int MEASURE_TICKS =
            Math.max(1, Integer.getInteger("dtt.tick.measure", 120));
    private static final boolean UPDATE_LEAVES = Boolean.getBoolean("dtt.tick.updateLeaves");
    private static final boolean BRANCH_LEAVES = Boolean.getBoolean("dtt.tick.branchLeaves");
    /**
     * Unlike the other flags, this one defaults to true; it is passed as the last argument of both
     * leaf update methods.
     */
    private static final boolean UPDATE_HYDRO =
            Boolean.parseBoolean(System.getProperty("dtt.tick.updateHydro", "true"));

    /**
     * Shared state set by start and read by onTick; running gates onTick, which returns at once
     * until start succeeds.
     */
    private static boolean running;
    private static MinecraftServer server;
    private static List<BlockPos> positions;
    private static RandomSource random;
    private static int tick;
    private static long tickStarted;
    private static long totalTickNanos;
    private static long totalLeafNanos;
    private static long maxTickNanos;
    private static long maxLeafNanos;

    private DttTickBenchmark() {}

    public static void start(MinecraftServer minecraftServer) {
        // A second start while a run is in progress is ignored, so counters are not reset mid-run.
        if (running) return;
        ServerLevel level = minecraftServer.m_129783_();
        positions = collect(level);
        if (positions.isEmpty()) {
            DynamicTreesTweaks.LOGGER.warn("Tick benchmark found no Dynamic Trees leaves");
            minecraftServer.m_7570_(false);
            return;
        }
        server = minecraftServer;
        random = RandomSource.m_216335_(3447L);
        tick = 0;
        totalTickNanos = 0L;
        totalLeafNanos = 0L;
        maxTickNanos = 0L;
        maxLeafNanos = 0L;
        running = true;
        DynamicTreesTweaks.LOGGER.info(
                "Starting tick benchmark leaves={} callsPerTick={} warmupTicks={} measureTicks={} method={} optimized={}",
                positions.size(), MAX_LEAF_CALLS, WARMUP_TICKS, MEASURE_TICKS,
                UPDATE_LEAVES ? "updateLeaves" : "updateAllLeaves",
                DttConfig.optimizedLeaves());
    }

    public static void onTick(TickEvent.ServerTickEvent event) {
        if (!running) {
            return;
        }
        // The START phase only stamps the time; the leaf work and accounting happen in the END
        // phase, so tickNanos spans from this stamp to the end of the leaf calls.
        if (event.phase == TickEvent.Phase.START) {
            tickStarted = System.nanoTime();
            return;
        }
        long leafStarted = System.nanoTime();
        ServerLevel level = server.m_129783_();
        for (int index = 0; index < MAX_LEAF_CALLS; index++) {
            // Cycles through the collected positions, so the call count per tick is fixed whatever
            // the list size: with 100 positions and 256 calls, the first 56 positions are updated
            // three times and the rest twice.
            BlockPos position = positions.get(index % positions.size());
            BlockState state = level.m_8055_(position);
            if (state.m_60734_() instanceof DynamicLeavesBlock leaves) {
                if (UPDATE_LEAVES) {
                    leaves.updateLeaves(level, position, state, random, UPDATE_HYDRO);
                } else {
                    leaves.updateAllLeaves(level, position, state, random, UPDATE_HYDRO);
                }
            }
        }
        long now = System.nanoTime();
        long leafNanos = now - leafStarted;
        long tickNanos = now - tickStarted;
        tick++;
        // tick is incremented first, so with 30 warmup ticks ticks 1 to 30 are discarded and ticks
        // 31 to 150 are summed, giving exactly MEASURE_TICKS samples for the averages below.
        if (tick > WARMUP_TICKS) {
            totalTickNanos += tickNanos;
            totalLeafNanos += leafNanos;
            maxTickNanos = Math.max(maxTickNanos, tickNanos);
            maxLeafNanos = Math.max(maxLeafNanos, leafNanos);
        }
        // The run ends on the last measured tick. The logged call total assumes every position
        // still held leaves, since calls on changed blocks are skipped.
        if (tick >= WARMUP_TICKS + MEASURE_TICKS) {
            double averageMspt = (double) totalTickNanos / MEASURE_TICKS / 1_000_000D;
            double averageLeafMspt = (double) totalLeafNanos / MEASURE_TICKS / 1_000_000D;
            DynamicTreesTweaks.LOGGER.info(
                    "Tick benchmark complete ticks={} calls={} avgMspt={} maxMspt={} leafWorkMspt={} maxLeafMspt={} optimized={} metrics={}",
                    MEASURE_TICKS, MAX_LEAF_CALLS * MEASURE_TICKS, averageMspt,
                    maxTickNanos / 1_000_000D, averageLeafMspt, maxLeafNanos / 1_000_000D,
                    DttConfig.optimizedLeaves(), DttMetrics.snapshot());
            running = false;
            server.m_7570_(false);
        }
    }

    private static List<BlockPos> collect(ServerLevel level) {
        BlockPos spawn = level.m_220360_();
        int centerChunkX = spawn.m_123341_() >> 4;
        int centerChunkZ = spawn.m_123343_() >> 4;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The list is capped at MAX_LEAF_CALLS, so every collected position can be reached within
        // a single tick's calls.
        List<BlockPos> result = new ArrayList<>(MAX_LEAF_CALLS);
        for (int chunkZ = centerChunkZ - RADIUS_CHUNKS; chunkZ <= centerChunkZ + RADIUS_CHUNKS; chunkZ++) {
            for (int chunkX = centerChunkX - RADIUS_CHUNKS; chunkX <= centerChunkX + RADIUS_CHUNKS; chunkX++) {
                // Chunks for which level.m_7232_(chunkX, chunkZ) is false are skipped whole.
                if (!level.m_7232_(chunkX, chunkZ)) {
                    continue;
                }
                for (int y = level.m_141937_(); y < level.m_151558_(); y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            cursor.m_122178_((chunkX << 4) + x, y, (chunkZ << 4) + z);
                            BlockState state = level.m_8055_(cursor);
                            // With dtt.tick.branchLeaves set, only leaves next to a branch are
                            // kept.
                            if (state.m_60734_() instanceof DynamicLeavesBlock
                                    && (!BRANCH_LEAVES || hasBranchNeighbor(level, cursor))) {
                                result.add(new BlockPos(cursor));
                                if (result.size() >= MAX_LEAF_CALLS) {
                                    return result;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private static boolean hasBranchNeighbor(ServerLevel level, BlockPos pos) {
        // Checks all six neighbours and stops at the first one that TreeHelper.isBranch accepts.
        for (Direction direction : Direction.values()) {
            if (TreeHelper.isBranch(level.m_8055_(pos.m_121945_(direction)))) {
                return true;
            }
        }
        return false;
    }
}
