/* Stand-in for Minecraft 1.21's BlockPos (Mojang names): a block position, packed into a long by asLong. */
package net.minecraft.core;

/**
 * Has no equals or hashCode, so two positions with the same coordinates are different keys;
 * Minecraft's BlockPos compares by coordinates through Vec3i.
 */
public class BlockPos {
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos of(long packed) {
        MutableBlockPos pos = new MutableBlockPos().set(packed);
        return new BlockPos(pos.x, pos.y, pos.z);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public long asLong() {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFFL);
    }

    public BlockPos relative(Direction direction) {
        return new BlockPos(x + direction.x, y + direction.y, z + direction.z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(long packed) {
            x = (int) (packed >> 38);
            y = (int) (packed << 52 >> 52);
            z = (int) (packed << 26 >> 38);
            return this;
        }

        public MutableBlockPos setWithOffset(BlockPos pos, Direction direction) {
            x = pos.x + direction.x;
            y = pos.y + direction.y;
            z = pos.z + direction.z;
            return this;
        }
    }
}
