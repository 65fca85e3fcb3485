/*
 * Tests the background hydration path on a started Forge server. The first updateLeaves on stale
 * leaves keeps the old value and queues a job with HydrationBatchScheduler, and the job's result
 * is later applied on the server thread or served from its cache. Results are dropped when the
 * block or a neighbour changed. Coalescing, the fallback when the queue is full, failures and
 * clearing on server stop are all counted in DttMetrics, and the checks read those counters.
 */
package org.galderen.dtt.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.galderen.dtt.CellSolverValuesAccess;
import org.galderen.dtt.DttMetrics;
import org.galderen.dtt.HydrationBatchScheduler;
import org.galderen.dtt.LeavesTest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.forge.ServerGame;

class AsyncHydrationTest {
    /**
     * The oak solver's short codes, read through CellSolverValuesAccess, are what a normal job is
     * given; tests pass other arrays to make jobs slow or make them fail.
     */
    static final short[] CODES = ((CellSolverValuesAccess) LeavesTest.OAK.getCellKit().getCellSolver()).dtt$codes();
    MinecraftServer server;
    ServerLevel level;

    @BeforeEach
    void start() throws Exception {
        // Each test gets a freshly started server and zeroed metrics, so counts such as queued=1
        // start from nothing.
        server = ServerGame.start(false);
        level = server.m_129783_();
        DttMetrics.reset();
    }

    /** Leaves with hydration 2 on a branch, where the solver gives 4. */
    BlockPos staleLeaves(int x) {
        level.m_7731_(new BlockPos(x, 64, 0), ServerGame.OAK_BRANCH.stateWithRadius(1), 3);
        level.m_7731_(new BlockPos(x, 65, 0), LeavesTest.OAK.getDynamicLeavesState(2), 3);
        return new BlockPos(x, 65, 0);
    }

    int update(BlockPos pos) {
        return LeavesTest.LEAVES.updateLeaves(level, pos, level.m_8055_(pos), RandomSource.m_216335_(1L), false);
    }

    int hydro(BlockPos pos) {
        return level.m_8055_(pos).m_61143_(LeavesBlock.f_54418_);
    }

    BlockState[] neighbours(BlockPos pos) {
        // Neighbour states in Direction ordinal order, the form that enqueue and lookup take.
        return Arrays.stream(Direction.values()).map(dir -> level.m_8055_(pos.m_121945_(dir))).toArray(BlockState[]::new);
    }

    boolean enqueue(BlockPos pos, short[] codes) {
        return HydrationBatchScheduler.enqueue(level, LeavesTest.LEAVES, pos, level.m_8055_(pos), LeavesTest.OAK,
                neighbours(pos), new int[] {5, 0, 0, 0, 0, 0}, codes);
    }

    /** Waits for the metrics to show the text, running the server's tasks meanwhile when asked. */
    void await(String text, boolean runTasks) throws InterruptedException {
        // Polls up to 1000 times at 10 ms intervals, about ten seconds in all; the space appended
        // to the snapshot lets a pattern with a trailing space also match the last field.
        for (int i = 0; i < 1000 && !(DttMetrics.snapshot() + " ").contains(text); i++) {
            if (runTasks) {
                server.runTasks();
            }
            Thread.sleep(10L);
        }
        assertTrue((DttMetrics.snapshot() + " ").contains(text), DttMetrics.snapshot());
        Thread.sleep(50L);
    }

    @Test
    void firstUpdateDefersThenTakesTheBatchResult() throws Exception {
        BlockPos pos = staleLeaves(0);
        // The first update returns and keeps the stale 2 while one job is queued; after the job
        // completes, the next update returns the solver's value 4 as a cache hit.
        assertEquals(2, update(pos));
        assertEquals(2, hydro(pos));
        assertTrue(DttMetrics.snapshot().contains(" qapi queued=1 "));
        await(" completed=1 ", true);
        assertEquals(LeavesTest.solved(level, pos), update(pos));
        assertEquals(4, hydro(pos));
        assertTrue(DttMetrics.snapshot().contains(" cacheHits=1 "), DttMetrics.snapshot());
    }

    @Test
    void resultIsAppliedOnTheServerThreadUntilTheServerStops() throws Exception {
        BlockPos pos = staleLeaves(0);
        update(pos);
        await(" applied=1 ", true);
        assertEquals(4, hydro(pos));
        assertNotNull(HydrationBatchScheduler.lookup(level, pos, LeavesTest.OAK, neighbours(pos)));
        // The stopping event must clear the cached result, so lookup returns null afterwards.
        ServerGame.post(new ServerStoppingEvent(server));
        assertNull(HydrationBatchScheduler.lookup(level, pos, LeavesTest.OAK, neighbours(pos)));
    }

    @Test
    void resultIsNotAppliedWhenTheBlockOrANeighbourChanged() throws Exception {
        BlockPos neighbourChanged = staleLeaves(0);
        BlockPos blockChanged = staleLeaves(2);
        update(neighbourChanged);
        update(blockChanged);
        // Tasks run once before the jobs finish and are not run while waiting, so both results are
        // still unapplied when the block above one leaf and the other leaf itself are replaced.
        server.runTasks();
        await(" completed=2 ", false);
        level.m_7731_(neighbourChanged.m_121945_(Direction.UP), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(blockChanged, Blocks.f_50069_.m_49966_(), 3);
        server.runTasks();
        assertEquals(2, hydro(neighbourChanged));
        assertTrue(DttMetrics.snapshot().contains(" applied=0 "));
    }

    @Test
    void schedulerCoalescesNeverServesStaleResultsAndFallsBack() throws Exception {
        BlockPos pos = staleLeaves(0);
        assertTrue(enqueue(pos, CODES));
        assertTrue(enqueue(pos, CODES));
        assertTrue(DttMetrics.snapshot().contains(" queued=1 coalesced=1 "));
        await(" completed=1 ", true);
        BlockState[] changed = neighbours(pos);
        // Index 1 is UP; a result computed for different neighbours must not be returned.
        changed[1] = Blocks.f_50069_.m_49966_();
        assertNull(HydrationBatchScheduler.lookup(level, pos, LeavesTest.OAK, changed));

        // With 2,000,000 codes each of the 32 jobs is slow, so they stay pending while 32 normal
        // jobs are added; with those 64 jobs accepted the next one is refused and counted as a
        // fallback, and the final wait counts the 64 plus the first job.
        short[] slow = new short[2_000_000];
        Arrays.fill(slow, (short) 0x0F0);
        for (int x = 10; x < 42; x++) {
            assertTrue(enqueue(staleLeaves(x), slow));
        }
        for (int x = 50; x < 82; x++) {
            assertTrue(enqueue(staleLeaves(x), CODES));
        }
        assertFalse(enqueue(staleLeaves(90), CODES));
        assertTrue(DttMetrics.snapshot().contains(" fallback=1 "));
        await(" completed=65 ", true);
    }

    @Test
    void failingComputeCountsAFailureAndLeavesNothingPending() throws Exception {
        BlockPos pos = staleLeaves(0);
        // Null codes make the job fail; the second enqueue at the same position is queued again
        // rather than coalesced, which shows the failed job left nothing pending.
        assertTrue(enqueue(pos, null));
        await(" failures=1 ", true);
        assertTrue(enqueue(pos, null));
        assertTrue(DttMetrics.snapshot().contains(" queued=2 coalesced=0 "));
        await(" failures=2 ", true);
    }
}
