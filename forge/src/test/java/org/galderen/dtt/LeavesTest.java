/*
 * Tests the Forge leaves optimizer on the Dynamic Trees oak leaves. A full leaves update must go
 * through the kernel and leave every leaf at the solver's hydration, and the kernel's walk must
 * stop at its limit and at a chunk edge. Placement checks must respect blocks, double plants and
 * light, and the state hint and the metrics must behave as counted. solved and leaves are public
 * and static so the settings tests reuse them as the reference hydration and the leaf list.
 */
package org.galderen.dtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ferreusveritas.dynamictrees.api.TreeHelper;
import com.ferreusveritas.dynamictrees.api.cell.Cell;
import com.ferreusveritas.dynamictrees.block.leaves.DynamicLeavesBlock;
import com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties;
import com.ferreusveritas.dynamictrees.cell.CellKits;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.junit.jupiter.api.Test;

import stubs.forge.ServerGame;

public class LeavesTest {
    public static final LeavesProperties OAK = ServerGame.OAK_LEAVES;
    public static final DynamicLeavesBlock LEAVES = OAK.getDynamicLeavesBlock();

    /** The hydration the cell solver gives for a position's six neighbours. */
    public static int solved(Level level, BlockPos pos) {
        // Builds one hydration cell per neighbour in Direction ordinal order, each from that
        // neighbour's own tree part, and lets the oak cell kit's solver reduce the six to one
        // value; it only reads the world.
        Cell[] cells = new Cell[6];
        for (Direction dir : Direction.values()) {
            BlockPos next = pos.m_121945_(dir);
            BlockState state = level.m_8055_(next);
            cells[dir.ordinal()] = TreeHelper.getTreePart(state).getHydrationCell(level, next, state, dir, OAK);
        }
        return OAK.getCellKit().getCellSolver().solve(cells);
    }

    public static List<BlockPos> leaves(Level level) {
        // Unpacks each stored packed position into a new MutableBlockPos, keeps those holding
        // leaves, and copies each into a plain BlockPos for the returned list.
        return level.positions().stream().map(packed -> (BlockPos) new BlockPos.MutableBlockPos().m_122188_(packed))
                .filter(pos -> TreeHelper.isLeaves(level.m_8055_(pos))).map(BlockPos::new).toList();
    }

    @Test
    void leavesUpdateThroughTheKernelWithTheSolversHydration() {
        Level level = new Level();
        ServerGame.buildWorld(level, false);
        ServerGame.plantTree(level, 0, 0);
        int planted = leaves(level).size();
        BlockPos top = new BlockPos(0, 68, 0);
        DttMetrics.reset();
        assertTrue(LEAVES.updateAllLeaves(level, top, level.m_8055_(top), RandomSource.m_216335_(1L), false));
        // The pattern requires exactly one optimized call, a visited count of at least 1 with no
        // leading zero, and no call through the original path.
        assertTrue(DttMetrics.snapshot().matches("leaves optimized=1 .* visited=[1-9]\\d* original=0 .*"), DttMetrics.snapshot());
        assertTrue(leaves(level).size() > planted);
        for (BlockPos pos : leaves(level)) {
            int expected = solved(level, pos);
            assertEquals(expected, LEAVES.getHydrationLevelFromNeighbors(level, pos, OAK));
            assertEquals(expected, LEAVES.updateHydro(level, pos, level.m_8055_(pos), false));
        }
    }

    @Test
    void kernelWalkStopsAtTheRecursionLimitAndAtUnloadedChunks() {
        Level level = new Level();
        // A 40 by 40 layer of radius-1 branches with leaves above gives 1600 connected leaves,
        // more than the walk is allowed to visit.
        for (int x = 0; x < 40; x++) {
            for (int z = 0; z < 40; z++) {
                level.m_7731_(new BlockPos(x, 64, z), ServerGame.OAK_BRANCH.stateWithRadius(1), 3);
                level.m_7731_(new BlockPos(x, 65, z), OAK.getDynamicLeavesState(4), 3);
            }
        }
        DttMetrics.reset();
        BlockPos edge = new BlockPos(47, 65, 8);
        LEAVES.updateAllLeaves(level, new BlockPos(0, 65, 0), level.m_8055_(new BlockPos(0, 65, 0)), RandomSource.m_216335_(1L), false);
        // Starting from a corner, the walk must stop at exactly 1024 visited leaves.
        assertTrue(DttMetrics.snapshot().contains(" visited=1024 "), DttMetrics.snapshot());

        // The lone leaf at x=47 sits in the last column of its 16-wide chunk: the west neighbour
        // at x=46 shares that chunk and must gain leaves, while the east neighbour at x=48 starts
        // the next chunk and must stay air.
        level.m_7731_(edge.m_121945_(Direction.DOWN), ServerGame.OAK_BRANCH.stateWithRadius(1), 3);
        level.m_7731_(edge, OAK.getDynamicLeavesState(4), 3);
        LEAVES.updateAllLeaves(level, edge, level.m_8055_(edge), RandomSource.m_216335_(1L), false);
        assertTrue(TreeHelper.isLeaves(level.m_8055_(edge.m_121945_(Direction.WEST))));
        assertTrue(level.m_8055_(edge.m_121945_(Direction.EAST)).m_60795_());
    }

    @Test
    void newLeavesGoOnlyWhereSuitable() {
        Level level = new Level();
        ServerGame.buildWorld(level, false);
        // groundLeaves is a second set of properties on CellKits.DECIDUOUS that, unlike OAK, is
        // accepted at onStone.
        LeavesProperties groundLeaves = new LeavesProperties("ground_leaves", CellKits.DECIDUOUS, true, 4);
        BlockPos onStone = new BlockPos(0, 64, 0);
        assertFalse(LEAVES.isLocationSuitableForNewLeaves(level, OAK, onStone));
        assertTrue(LEAVES.isLocationSuitableForNewLeaves(level, groundLeaves, onStone));
        // After f_49990_ fills onStone, the spot above is still refused for OAK; once onStone
        // holds leaves instead, groundLeaves is refused there and OAK accepts the spot above.
        level.m_7731_(onStone, Blocks.f_49990_.m_49966_(), 3);
        assertFalse(LEAVES.isLocationSuitableForNewLeaves(level, OAK, onStone.m_121945_(Direction.UP)));
        level.m_7731_(onStone, OAK.getDynamicLeavesState(2), 3);
        assertFalse(LEAVES.isLocationSuitableForNewLeaves(level, groundLeaves, onStone));
        assertTrue(LEAVES.isLocationSuitableForNewLeaves(level, OAK, onStone.m_121945_(Direction.UP)));

        Block sunflower = new DoublePlantBlock("sunflower", false);
        // The upper half of each double plant is checked at x=2, 4 and 6: the spot counts as
        // suitable, the upper half becomes air, and the lower half is expected to be f_50034_,
        // f_50035_ or the unchanged sunflower.
        for (int x = 2; x <= 6; x += 2) {
            BlockPos lower = new BlockPos(x, 64, 0);
            BlockState plant = (x == 2 ? Blocks.f_50359_ : x == 4 ? Blocks.f_50360_ : sunflower).m_49966_();
            level.m_7731_(lower, plant, 3);
            level.m_7731_(lower.m_121945_(Direction.UP), plant.m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER), 3);
            assertTrue(LEAVES.isLocationSuitableForNewLeaves(level, groundLeaves, lower.m_121945_(Direction.UP)));
            assertSame(x == 2 ? Blocks.f_50034_ : x == 4 ? Blocks.f_50035_ : sunflower, level.m_8055_(lower).m_60734_());
            assertTrue(level.m_8055_(lower.m_121945_(Direction.UP)).m_60795_());
        }
        level.light = 3;
        assertFalse(LEAVES.isLocationSuitableForNewLeaves(level, groundLeaves, new BlockPos(8, 64, 0)));
        level.m_7731_(new BlockPos(8, 64, 0), Blocks.f_50034_.m_49966_(), 3);
        assertFalse(LEAVES.isLocationSuitableForNewLeaves(level, groundLeaves, new BlockPos(8, 64, 0)));
    }

    @Test
    void sameTickHydrationIsFreshAfterANeighbourChanges() {
        Level level = new Level();
        BlockPos pos = new BlockPos(0, 65, 0);
        level.m_7731_(pos.m_121945_(Direction.DOWN), ServerGame.OAK_BRANCH.stateWithRadius(1), 3);
        // A radius-1 branch below gives 4, and replacing it with hydration-3 leaves must give 2 at
        // once, so no value may be kept from the earlier read.
        assertEquals(4, LEAVES.getHydrationLevelFromNeighbors(level, pos, OAK));
        level.m_7731_(pos.m_121945_(Direction.DOWN), OAK.getDynamicLeavesState(3), 3);
        assertEquals(2, LEAVES.getHydrationLevelFromNeighbors(level, pos, OAK));
    }

    @Test
    void stateHintIsConsumedOnlyAtItsOwnPosition() {
        BlockPos pos = new BlockPos(1, 2, 3);
        BlockState state = Blocks.f_50034_.m_49966_();
        DttStateHint.set(pos, state);
        // A hint is returned only for the position it was set at, and only once; the second
        // consume gets null.
        assertNull(DttStateHint.consume(new BlockPos(1, 2, 4)));
        assertSame(state, DttStateHint.consume(pos));
        assertNull(DttStateHint.consume(pos));
    }

    @Test
    void metricsAverageKeepMaximaAndReset() {
        DttMetrics.reset();
        // Times go in as nanoseconds and come out as whole microseconds: (5,000,000 + 1,000,000) /
        // 2 gives avg 3000us and the larger one gives max 5000us, visits add up to 3 + 1 = 4, and
        // the single original call of 999 ns rounds down to 0us.
        DttMetrics.recordOptimized(5_000_000L, 3);
        DttMetrics.recordOptimized(1_000_000L, 1);
        DttMetrics.recordOriginal(999L);
        assertTrue(DttMetrics.snapshot().startsWith("leaves optimized=2 avg=3000us max=5000us visited=4 original=1 avg=0us max=0us"));
        // reset must zero every counter, average and maximum.
        DttMetrics.reset();
        assertTrue(DttMetrics.snapshot().startsWith("leaves optimized=0 avg=0us max=0us visited=0 original=0 "));
    }
}
