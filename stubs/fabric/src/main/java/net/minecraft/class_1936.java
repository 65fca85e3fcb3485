/* Stand-in for Minecraft 1.21's LevelAccessor (intermediary names). */
package net.minecraft;

public interface class_1936 {
    boolean method_8393(int chunkX, int chunkZ);

    class_2680 method_8320(class_2338 pos);

    boolean method_8652(class_2338 pos, class_2680 state, int flags);

    int getLight(class_2338 pos);
}
