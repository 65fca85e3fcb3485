/*
 * Repeats the Fabric growth check with the optimized-leaves setting off: the leaves block's own
 * methods must no longer match the kernel, yet the grown tree must still keep the same rules.
 */
package org.galderen.dtt.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;

import net.minecraft.class_5819;

import org.galderen.dtt.fabric.v21.DttV21Config;
import org.junit.jupiter.api.Test;

import stubs.fabric.Game;

/** Runs in its own Surefire execution with -Ddtt.optimize.leaves=false. */
class OriginalLeavesTest {
    @Test
    void originalsStayInPlaceAndKeepTheRules() {
        assertFalse(DttV21Config.optimizedLeaves());
        assertFalse(DttFabricTest.sameAsKernel());
        Game.World world = Game.world();
        Game.grow(world, new class_5819(7), 40);
        DttFabricTest.assertGrownByTheRules(world);
    }
}
