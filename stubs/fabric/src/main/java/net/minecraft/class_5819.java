/* Stand-in for Minecraft 1.21's RandomSource (intermediary names). */
package net.minecraft;

import java.util.Random;

public class class_5819 {
    private final Random random;

    public class_5819(long seed) {
        random = new Random(seed);
    }

    public int method_43048(int bound) {
        return random.nextInt(bound);
    }
}
