/* Stand-in for Minecraft 1.20.1's ServerLevel (SRG member names, plus Forge's isAreaLoaded): build height -64 to 320. */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final BlockPos spawn;

    public ServerLevel(MinecraftServer server, BlockPos spawn) {
        this.server = server;
        this.spawn = spawn;
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public BlockPos m_220360_() {
        return spawn;
    }

    /**
     * Fixed here, where Minecraft reads both bounds from the level's dimension type.
     */
    public int m_141937_() {
        return -64;
    }

    public int m_151558_() {
        return 320;
    }

    public boolean isAreaLoaded(BlockPos center, int range) {
        for (int x = (center.m_123341_() - range) >> 4; x <= (center.m_123341_() + range) >> 4; x++) {
            for (int z = (center.m_123343_() - range) >> 4; z <= (center.m_123343_() + range) >> 4; z++) {
                if (!m_7232_(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }
}
