/*
 * Holds one block state per thread for one packed position, so a state the caller has already read
 * can reach code further down the call without a second level lookup. The expected pattern is set
 * before the call and clear in a finally after it.
 */
package org.galderen.dtt.v21;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class DttV21StateHint {
    private static final ThreadLocal<Hint> HINT = ThreadLocal.withInitial(Hint::new);

    private DttV21StateHint() {
    }

    public static void set(BlockPos pos, BlockState state) {
        Hint hint = HINT.get();
        hint.position = pos.asLong();
        hint.state = state;
    }

    /**
     * Returns the held state only if it matches this position, and empties the slot so it is used
     * at most once; returns null otherwise, and the caller then reads the level.
     */
    public static BlockState consume(BlockPos pos) {
        Hint hint = HINT.get();
        if (hint.state != null && hint.position == pos.asLong()) {
            BlockState state = hint.state;
            hint.state = null;
            return state;
        }
        return null;
    }

    public static void clear() {
        HINT.get().state = null;
    }

    private static final class Hint {
        private long position;
        private BlockState state;
    }
}
