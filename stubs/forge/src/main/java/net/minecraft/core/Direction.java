/* Stand-in for Minecraft 1.20.1's Direction (SRG member names). */
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    final int x;
    final int y;
    final int z;
    private final int index2d;

    Direction(int x, int y, int z, int index2d) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.index2d = index2d;
    }

    /** The 3D index: DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5. */
    public int m_122411_() {
        return ordinal();
    }

    /** The 2D index: SOUTH 0, WEST 1, NORTH 2, EAST 3, vertical -1. */
    public int m_122416_() {
        return index2d;
    }

    /** The opposite direction. */
    public Direction m_122424_() {
        return values()[ordinal() ^ 1];
    }
}
