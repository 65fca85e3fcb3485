/*
 * Runs updateAllLeaves on a planted oak as the Forge LeavesTest does, and expects it to grow new
 * leaves while the metrics count one original call and no optimized one.
 */
package org.galderen.dtt.settings;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.galderen.dtt.DttMetrics;
import org.galderen.dtt.LeavesTest;
import org.junit.jupiter.api.Test;

import stubs.forge.ServerGame;

class OriginalLeavesTest {
    @Test
    void originalUpdateAllLeavesRunsAndIsMeasured() {
        Level level = new Level();
        ServerGame.buildWorld(level, false);
        ServerGame.plantTree(level, 0, 0);
        int planted = LeavesTest.leaves(level).size();
        BlockPos top = new BlockPos(0, 68, 0);
        // Metrics are zeroed first so the counts show only this single call.
        DttMetrics.reset();
        assertTrue(LeavesTest.LEAVES.updateAllLeaves(level, top, level.m_8055_(top), RandomSource.m_216335_(1L), false));
        assertTrue(DttMetrics.snapshot().matches("leaves optimized=0 .* original=1 .*"), DttMetrics.snapshot());
        assertTrue(LeavesTest.leaves(level).size() > planted);
    }
}
