/*
 * Checks the NeoForge leaves with optimized leaves on. DynamicLeavesBlock must carry the
 * dtt$updateAllLeaves method, every leaf of a grown tree must hold the solver's hydration, and
 * leaves may appear only where the placement check allows. The placement check is also run in a
 * world built with 0 instead of 15.
 */
package org.galderen.dtt.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import com.dtteam.dynamictrees.api.cell.Cell;
import com.dtteam.dynamictrees.block.leaves.DynamicLeavesBlock;
import com.dtteam.dynamictrees.tree.TreeHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.galderen.dtt.v21.DttV21Config;
import org.junit.jupiter.api.Test;

import stubs.neoforge.Game;

class LeavesTest {
    static Level grownTree() {
        Level level = Game.world(15);
        // Growth uses seed 7 and 20 steps on a world built with 15.
        Game.grow(level, new RandomSource(7), 20);
        return level;
    }

    static int solverHydro(Level level, BlockPos pos) {
        // One hydration cell per neighbour in Direction ordinal order, reduced by the oak solver,
        // gives the reference value.
        Cell[] cells = new Cell[6];
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.relative(direction);
            BlockState state = level.getBlockState(next);
            cells[direction.ordinal()] = TreeHelper.getTreePart(state)
                .getHydrationCell(level, next, state, direction, Game.OAK);
        }
        return Game.OAK.getCellKit().getCellSolver().solve(cells);
    }

    @Test
    void leavesUpdateThroughTheKernelWithTheSolversHydration() {
        assertTrue(DttV21Config.optimizedLeaves());
        // A declared method whose name ends in dtt$updateAllLeaves shows the block class was given
        // the mod's method.
        assertTrue(Arrays.stream(DynamicLeavesBlock.class.getDeclaredMethods())
            .anyMatch(method -> method.getName().endsWith("dtt$updateAllLeaves")));
        Level level = grownTree();
        assertTrue(Game.leaves(level).size() > 20);
        for (long packed : Game.leaves(level)) {
            BlockPos pos = BlockPos.of(packed);
            int expected = solverHydro(level, pos);
            assertEquals(expected, Game.LEAVES.getHydrationLevelFromNeighbors(level, pos, Game.OAK));
            // The second identical call checks that a repeated read gives the same value.
            assertEquals(expected, Game.LEAVES.getHydrationLevelFromNeighbors(level, pos, Game.OAK));
            assertEquals(expected, Game.LEAVES.updateHydro(level, pos, level.getBlockState(pos), false));
            // updateHydro must leave the very state instance that getDynamicLeavesState returns
            // for that hydration.
            assertSame(Game.OAK.getDynamicLeavesState(expected), level.getBlockState(pos));
        }
    }

    @Test
    void leavesGrowOnlyWhereSuitable() {
        Level level = grownTree();
        Level fresh = Game.world(15);
        for (long packed : Game.leaves(level)) {
            // Every grown leaf must stand where the fresh world held a replaceable block.
            assertTrue(fresh.getBlockState(BlockPos.of(packed)).canBeReplaced());
        }
        assertSame(Game.STONE, level.getBlockState(Game.STONE_AT).getBlock());
        assertFalse(Game.LEAVES.isLocationSuitableForNewLeaves(level, Game.OAK, Game.STONE_AT));
        // TOP is refused once the grown tree occupies it, but accepted in the fresh world.
        assertFalse(Game.LEAVES.isLocationSuitableForNewLeaves(level, Game.OAK, Game.TOP));
        assertTrue(Game.LEAVES.isLocationSuitableForNewLeaves(fresh, Game.OAK, Game.TOP));
        assertTrue(Game.LEAVES.isLocationSuitableForNewLeaves(fresh, Game.OAK, Game.GRASS_AT));

        Level dark = Game.world(0);
        // In the world built with 0, GRASS_AT is refused, and leaves set at TOP with 4 spread
        // nowhere: one leaf remains and its DISTANCE value still reads 4.
        assertFalse(Game.LEAVES.isLocationSuitableForNewLeaves(dark, Game.OAK, Game.GRASS_AT));
        dark.setBlock(Game.TOP, Game.OAK.getDynamicLeavesState(4), 3);
        Game.LEAVES.updateAllLeaves(dark, Game.TOP, dark.getBlockState(Game.TOP), new RandomSource(7), false);
        assertEquals(1, Game.leaves(dark).size());
        assertEquals(4, dark.getBlockState(Game.TOP).getValue(LeavesBlock.DISTANCE));
    }
}
