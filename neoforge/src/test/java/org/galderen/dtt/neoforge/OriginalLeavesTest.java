/*
 * Checks, with DttV21Config.optimizedLeaves() false, that the tree LeavesTest.grownTree() returns
 * holds more than twenty leaves and that the block at Game.STONE_AT is Game.STONE. The first
 * assertion fails the test if the flag is on, before any tree is grown.
 */
package org.galderen.dtt.neoforge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.level.Level;

import org.galderen.dtt.v21.DttV21Config;
import org.junit.jupiter.api.Test;

import stubs.neoforge.Game;

class OriginalLeavesTest {
    @Test
    void theOriginalsGrowTheTreeWhenOptimizationIsOff() {
        assertFalse(DttV21Config.optimizedLeaves());
        Level level = LeavesTest.grownTree();
        assertTrue(Game.leaves(level).size() > 20);
        assertSame(Game.STONE, level.getBlockState(Game.STONE_AT).getBlock());
    }
}
