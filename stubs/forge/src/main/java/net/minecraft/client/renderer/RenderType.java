/* Stand-in for Minecraft 1.20.1's RenderType (SRG names): the chunk render layers the models use. */
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped");

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType m_110451_() {
        return SOLID;
    }

    public static RenderType m_110457_() {
        return CUTOUT_MIPPED;
    }

    @Override
    public String toString() {
        return name;
    }
}
