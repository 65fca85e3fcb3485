/*
 * Runs the leaves benchmark on a server started with leaves, and expects its log to report five
 * calls per leaf, all of them counted as optimized in the metrics.
 */
package org.galderen.dtt.settings;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.MinecraftServer;

import org.galderen.dtt.LeavesTest;
import org.galderen.dtt.Output;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.forge.ServerGame;

class LeafBenchmarkTest {
    @Test
    @Timeout(60)
    void benchmarkUpdatesEveryLeavesFiveTimesThenHalts() throws Exception {
        MinecraftServer server = ServerGame.start(true);
        int leaves = LeavesTest.leaves(server.m_129783_()).size();
        String log = Output.of(() -> ServerGame.run(server));
        // For example, 100 leaves must log calls=500.
        assertTrue(log.contains("Benchmark leaves calls=" + leaves * 5 + " measureMs="), log);
        assertTrue(log.contains(" optimized=true metrics=leaves optimized=" + leaves * 5 + " "), log);
    }
}
