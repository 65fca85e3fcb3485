/*
 * Checks the Fabric build of the mod: initialization must register it with Quantified, and with
 * the optimized-leaves setting on, the leaves block's own update methods must change a world
 * exactly as DttV21LeafUpdateKernel does. A grown tree is then held to the rules that the
 * hydration solver and the placement check define. sameAsKernel and assertGrownByTheRules are
 * static so OriginalLeavesTest can run the same checks with the setting off and expect the
 * opposite kernel result.
 */
package org.galderen.dtt.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dtteam.dynamictrees.api.cell.Cell;
import com.dtteam.dynamictrees.block.leaves.LeavesProperties;
import com.dtteam.dynamictrees.tree.TreeHelper;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_5819;

import org.galderen.dtt.fabric.v21.DttV21Config;
import org.galderen.dtt.fabric.v21.DttV21LeafUpdateKernel;
import org.galderen.quantified.api.QuantifiedAPI;
import org.junit.jupiter.api.Test;

import stubs.fabric.Game;

class DttFabricTest {
    @Test
    void onInitializeRegistersDttWithQuantified() throws Exception {
        Game.initialize();
        assertEquals("1.0.1", Game.modField("version"));
        // registerV2 returning false shows the id was already taken, so the initialization run by
        // Game.initialize must have registered it with this exact name and version.
        assertFalse(QuantifiedAPI.registerV2("dtt", "Dynamic Trees: Tweaks", "1.0.1"), "dtt was registered by onInitialize");
    }

    @Test
    void leavesGrowThroughTheKernelByTheRules() {
        assertTrue(DttV21Config.optimizedLeaves());
        assertTrue(sameAsKernel());
        Game.World world = Game.world();
        Game.grow(world, new class_5819(7), 40);
        assertGrownByTheRules(world);
    }

    /** Whether the leaves block's updateAllLeaves and updateLeaves change a world as the kernel does. */
    static boolean sameAsKernel() {
        // Two worlds built the same way and two randoms with the same seed 1 give the block path
        // (a) and the kernel path (b) equal inputs, so any difference in the result comes from the
        // update code.
        Game.World a = Game.world();
        Game.World b = Game.world();
        class_5819 randomA = new class_5819(1);
        class_5819 randomB = new class_5819(1);
        a.leaves().updateAllLeaves(a.level(), a.root(), a.level().method_8320(a.root()), randomA, false);
        DttV21LeafUpdateKernel.update(b.leaves(), b.level(), b.root(), b.level().method_8320(b.root()), randomB, false);
        // Positions come from a's leaves after the first pass, and each one is updated on both
        // sides only where both still hold leaves, so the two paths get the same follow-up calls
        // in the same order.
        for (long key : Game.leaves(a).keySet()) {
            class_2338 pos = new class_2338.class_2339().method_16363(key);
            if (TreeHelper.isLeaves(a.level().method_8320(pos)) && TreeHelper.isLeaves(b.level().method_8320(pos))) {
                a.leaves().updateLeaves(a.level(), pos, a.level().method_8320(pos), randomA, false);
                DttV21LeafUpdateKernel.updateLeaves(b.leaves(), b.level(), pos, b.level().method_8320(pos), randomB, false);
            }
        }
        // The result compares the whole leaves maps, so a single position or hydration that
        // differs makes it false.
        return Game.leaves(a).equals(Game.leaves(b));
    }

    static void assertGrownByTheRules(Game.World world) {
        class_1937 level = world.level();
        LeavesProperties properties = world.leaves().getLeavesProperties();
        assertTrue(Game.leaves(world).size() > 10);
        // Game.DARK must be rejected for new leaves and stay empty after growth, and Game.ROCK
        // must keep its STONE block.
        assertFalse(world.leaves().isLocationSuitableForNewLeaves(level, properties, Game.DARK));
        assertTrue(level.method_8320(Game.DARK).method_26215(), "too dark for leaves");
        assertSame(Game.STONE, level.method_8320(Game.ROCK).getBlock(), "stone is not replaced");
        for (long key : Game.leaves(world).keySet()) {
            class_2338 pos = new class_2338.class_2339().method_16363(key);
            // solve works out the hydration from the six neighbours on its own, and both
            // getHydrationLevelFromNeighbors and updateHydro must return that same value for every
            // leaf.
            int solved = solve(level, pos, properties);
            assertEquals(solved, world.leaves().getHydrationLevelFromNeighbors(level, pos, properties));
            assertEquals(solved, world.leaves().updateHydro(level, pos, level.method_8320(pos), false));
        }
    }

    private static int solve(class_1937 level, class_2338 pos, LeavesProperties properties) {
        // One cell per neighbour, indexed by the direction's ordinal, is the input the cell kit's
        // solver takes.
        Cell[] cells = new Cell[6];
        for (class_2350 dir : class_2350.values()) {
            class_2338 at = pos.relative(dir);
            class_2680 state = level.method_8320(at);
            cells[dir.ordinal()] = TreeHelper.getTreePart(state).getHydrationCell(level, at, state, dir, properties);
        }
        return properties.getCellKit().getCellSolver().solve(cells);
    }
}
