/* Stand-in for Minecraft 1.21's Block: air or not, replaceable or not, and its states. */
package net.minecraft;

import java.util.Map;

public class Block {
    public static final Block AIR = new Block(true, true);
    final boolean air, replaceable;

    public Block(boolean air, boolean replaceable) {
        this.air = air;
        this.replaceable = replaceable;
    }

    public class_2680 defaultState() {
        return class_2680.of(this, Map.of());
    }
}
