/* Stand-in for Minecraft 1.21's Level (intermediary names): a map of positions to block states. */
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class class_1937 implements class_1936 {
    private final Map<Long, class_2680> blocks = new TreeMap<>();
    private final Map<Long, Integer> light = new HashMap<>();
    private final Set<Long> chunks = new HashSet<>();
    private long gameTime;

    @Override
    public boolean method_8393(int chunkX, int chunkZ) {
        return chunks.contains(chunk(chunkX, chunkZ));
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos.method_10063(), Block.AIR.defaultState());
    }

    /**
     * Flags are ignored and true is always returned; Minecraft's Level acts on the flags
     * (neighbour updates, client sync) and returns false when nothing changes.
     */
    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (state.method_26215()) {
            blocks.remove(pos.method_10063());
        } else {
            blocks.put(pos.method_10063(), state);
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                chunks.add(chunk((pos.x >> 4) + dx, (pos.z >> 4) + dz));
            }
        }
        return true;
    }

    @Override
    public int getLight(class_2338 pos) {
        return light.getOrDefault(pos.method_10063(), 15);
    }

    public void setLight(class_2338 pos, int level) {
        light.put(pos.method_10063(), level);
    }

    public long method_8510() {
        return gameTime;
    }

    public void tick() {
        gameTime++;
    }

    private static long chunk(int x, int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }

    public Map<Long, class_2680> blocks() {
        return blocks;
    }
}
