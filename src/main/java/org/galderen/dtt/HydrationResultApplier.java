/*
 * Implemented by leaves blocks to accept an asynchronously computed hydration; returning true
 * counts it as applied.
 */
package org.galderen.dtt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public interface HydrationResultApplier {
    boolean dtt$applyHydrationResult(ServerLevel level, BlockPos pos, BlockState currentState, int hydration);
}
