/* Stand-in for Forge's ModContainer: one loaded mod and its metadata. */
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private final String modId;
    private final IModInfo modInfo;

    public ModContainer(String modId, IModInfo modInfo) {
        this.modId = modId;
        this.modInfo = modInfo;
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }
}
