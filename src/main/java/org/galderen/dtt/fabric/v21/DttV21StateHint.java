/*
 * Passes one already-read block state, keyed by packed position, from a caller to a later lookup
 * on the same thread. consume hands it out at most once and only for a matching position. clear
 * drops it so a stale state is never returned.
 */
package org.galderen.dtt.fabric.v21;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

public final class DttV21StateHint {
    private static final ThreadLocal<Hint> HINT = ThreadLocal.withInitial(Hint::new);

    private DttV21StateHint() {
    }

    public static void set(class_2338 pos, class_2680 state) {
        Hint hint = HINT.get();
        hint.position = pos.method_10063();
        hint.state = state;
    }

    public static class_2680 consume(class_2338 pos) {
        Hint hint = HINT.get();
        if (hint.state != null && hint.position == pos.method_10063()) {
            class_2680 state = hint.state;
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
        private class_2680 state;
    }
}
