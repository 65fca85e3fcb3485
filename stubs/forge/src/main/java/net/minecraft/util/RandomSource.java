/* Stand-in for Minecraft 1.20.1's RandomSource (SRG member names), backed by java.util.Random. */
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
    private final Random random;

    private RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource m_216335_(long seed) {
        return new RandomSource(seed);
    }

    public int m_188503_(int bound) {
        return random.nextInt(bound);
    }

    public long m_188505_() {
        return random.nextLong();
    }
}
