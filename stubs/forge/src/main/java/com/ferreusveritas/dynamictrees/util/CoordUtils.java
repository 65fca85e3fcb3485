/* Stand-in for Dynamic Trees 1.20.1's CoordUtils: the horizontal directions, in their 2D index order. */
package com.ferreusveritas.dynamictrees.util;

import net.minecraft.core.Direction;

public final class CoordUtils {
    public static final Direction[] HORIZONTALS = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};

    private CoordUtils() {}
}
