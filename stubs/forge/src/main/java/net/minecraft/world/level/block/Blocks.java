/* Stand-in for Minecraft 1.20.1's Blocks (SRG field names): the few blocks the stand-in worlds use. */
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block f_50016_ = new Block("air", false, true);
    public static final Block f_50069_ = new Block("stone", true, false);
    public static final Block f_49990_ = new LiquidBlock("water");
    public static final Block f_50034_ = new Block("grass", false, true);
    public static final Block f_50035_ = new Block("fern", false, true);
    public static final Block f_50359_ = new DoublePlantBlock("tall_grass", true);
    public static final Block f_50360_ = new DoublePlantBlock("large_fern", true);

    private Blocks() {}
}
