/*
 * Holds one hint per thread, pairing the long key from pos.m_121878_() with a block state. set
 * overwrites it, consume hands the state out only for a matching position and clears it on that
 * hit, and clear drops the state.
 */
package org.galderen.dtt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class DttStateHint {
    private static final ThreadLocal<Hint> HINT = ThreadLocal.withInitial(Hint::new);

    private DttStateHint() {}

    public static void set(BlockPos pos, BlockState state) {
        Hint hint = HINT.get();
        hint.position = pos.m_121878_();
        hint.state = state;
    }

    public static BlockState consume(BlockPos pos) {
        Hint hint = HINT.get();
        // A null state means there is no hint; a mismatched position returns null but leaves the
        // hint in place for a later matching consume.
        if (hint.state == null || hint.position != pos.m_121878_()) {
            return null;
        }
        BlockState state = hint.state;
        hint.state = null;
        return state;
    }

    public static void clear() {
        HINT.get().state = null;
    }

    private static final class Hint {
        private long position;
        private BlockState state;
    }
}
