/*
 * Runs the tick benchmark twice: on a server started without leaves it must warn, and on one with
 * leaves it must measure, through updateLeaves, the leaves that touch a branch.
 */
package org.galderen.dtt.settings;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ferreusveritas.dynamictrees.api.TreeHelper;

import java.util.Arrays;

import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.galderen.dtt.LeavesTest;
import org.galderen.dtt.Output;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.forge.ServerGame;

class TickBenchmarkTest {
    @Test
    @Timeout(60)
    void tickBenchmarkWarnsWithoutLeavesElseMeasuresBranchLeavesThroughUpdateLeaves() throws Exception {
        assertTrue(Output.of(() -> ServerGame.run(ServerGame.start(false))).contains("Tick benchmark found no Dynamic Trees leaves"));
        MinecraftServer server = ServerGame.start(true);
        ServerLevel level = server.m_129783_();
        // Counts each leaf with a branch on any of its six sides; the log must report that count.
        long branchLeaves = LeavesTest.leaves(level).stream().filter(pos -> Arrays.stream(Direction.values())
                .anyMatch(dir -> TreeHelper.isBranch(level.m_8055_(pos.m_121945_(dir))))).count();
        String log = Output.of(() -> ServerGame.run(server));
        assertTrue(log.contains("Starting tick benchmark leaves=" + branchLeaves + " callsPerTick=256 warmupTicks=2 measureTicks=3 method=updateLeaves"), log);
        // 256 calls per tick over 3 measured ticks give the expected 768 calls.
        assertTrue(log.contains("Tick benchmark complete ticks=3 calls=768 "), log);
    }
}
