/* Stand-in for Minecraft 1.20.1's BlockPos and BlockPos.MutableBlockPos (SRG member names). */
package net.minecraft.core;

public class BlockPos {
    int x;
    int y;
    int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos(BlockPos pos) {
        this(pos.x, pos.y, pos.z);
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    /** Packs x and z into 26 bits each and y into 12. */
    public long m_121878_() {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public BlockPos m_121945_(Direction direction) {
        return new BlockPos(x + direction.x, y + direction.y, z + direction.z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockPos pos && pos.x == x && pos.y == y && pos.z == z;
    }

    @Override
    public int hashCode() {
        // Hashes the packed long, where Minecraft's Vec3i hashes x, y and z arithmetically, so
        // hash values differ.
        return Long.hashCode(m_121878_());
    }

    @Override
    public String toString() {
        // Prints "[x, y, z]", where Minecraft prints "BlockPos{x=…, y=…, z=…}".
        return "[" + x + ", " + y + ", " + z + "]";
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        /** Unpacks a position packed by m_121878_. */
        public MutableBlockPos m_122188_(long packed) {
            return m_122178_((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
        }

        public MutableBlockPos m_122159_(BlockPos pos, Direction direction) {
            return m_122178_(pos.x + direction.x, pos.y + direction.y, pos.z + direction.z);
        }
    }
}
