/* Stand-in for Minecraft 1.21's BlockPos (intermediary names), with its mutable class_2339. */
package net.minecraft;

/**
 * Unlike Minecraft's BlockPos, equals and hashCode are not overridden here, so two positions with
 * equal coordinates are not equal.
 */
public class class_2338 {
    protected int x, y, z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public long method_10063() {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    public int method_10263() {
        return x;
    }

    public int method_10260() {
        return z;
    }

    public class_2338 relative(class_2350 dir) {
        return new class_2338(x + dir.dx, y + dir.dy, z + dir.dz);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }

    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339 method_16363(long packed) {
            x = (int) (packed >> 38);
            z = (int) (packed << 26 >> 38);
            y = (int) (packed << 52 >> 52);
            return this;
        }

        public class_2339 method_25505(class_2338 pos, class_2350 dir) {
            x = pos.x + dir.dx;
            y = pos.y + dir.dy;
            z = pos.z + dir.dz;
            return this;
        }
    }
}
