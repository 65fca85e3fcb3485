/*
 * Shared helpers for rendering branch blocks: they pick the face with the largest connection,
 * measure per-face connection radii, and merge quad lists. Per-thread scratch arrays and a mutable
 * neighbor position are reused across calls. Arrays returned by the scratch getters are
 * overwritten by the next call on the same thread, so callers must not keep them.
 */
package org.galderen.dtt.client;

import com.ferreusveritas.dynamictrees.api.TreeHelper;
import com.ferreusveritas.dynamictrees.api.treedata.TreePart;
import com.ferreusveritas.dynamictrees.block.branch.BranchBlock;
import com.ferreusveritas.dynamictrees.util.CoordUtils;
import com.ferreusveritas.dynamictrees.util.RootConnections;

import java.util.List;
import java.util.RandomAccess;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class DttBranchRender {
    /**
     * Cached once because values() returns a new array on each call. directions() hands out this
     * same array, so callers must not write into it.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    private static final ThreadLocal<BlockPos.MutableBlockPos> NEIGHBOR = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
    private static final ThreadLocal<int[]> CONNECTIONS = ThreadLocal.withInitial(() -> new int[6]);
    private static final ThreadLocal<RootConnections.ConnectionLevel[]> ROOT_LEVELS = ThreadLocal.withInitial(() -> new RootConnections.ConnectionLevel[4]);

    private DttBranchRender() {
    }

    public static Direction[] directions() {
        return DIRECTIONS;
    }

    /**
     * Zeroes all six slots of this thread's array before returning it, so each caller starts from
     * no connections without allocating.
     */
    public static int[] connectionScratch() {
        int[] values = CONNECTIONS.get();
        values[0] = 0;
        values[1] = 0;
        values[2] = 0;
        values[3] = 0;
        values[4] = 0;
        values[5] = 0;
        return values;
    }

    public static RootConnections.ConnectionLevel[] rootLevelScratch() {
        RootConnections.ConnectionLevel[] values = ROOT_LEVELS.get();
        // Copies the first four placeholder levels over whatever the previous caller left. The
        // placeholder array must hold at least four entries.
        System.arraycopy(RootConnections.PLACEHOLDER_CONNECTION_LEVELS, 0, values, 0, values.length);
        return values;
    }

    public static void appendQuads(List<BakedQuad> target, List<BakedQuad> source) {
        // On random-access lists, indexed gets avoid creating an iterator; other lists fall back
        // to addAll.
        if (source instanceof RandomAccess) {
            int size = source.size();
            for (int i = 0; i < size; i++) {
                target.add(source.get(i));
            }
        } else {
            target.addAll(source);
        }
    }

    /**
     * Picks the face with the strictly largest connection, so ties go to the earlier direction in
     * DIRECTIONS. For example, with coreRadius 3, values 2, 5, 5 pick the first 5, while a best
     * value of 2 gives null.
     */
    public static Direction sourceDirection(int coreRadius, int[] connections) {
        int largest = 0;
        Direction source = null;
        for (Direction direction : DIRECTIONS) {
            int connection = connections[direction.m_122411_()];
            if (connection > largest) {
                largest = connection;
                source = direction;
            }
        }
        return largest < coreRadius ? null : source;
    }

    public static Direction horizontalSourceDirection(int coreRadius, int[] connections) {
        int largest = 0;
        Direction source = null;
        for (Direction direction : CoordUtils.HORIZONTALS) {
            // Four-entry arrays are indexed by m_122416_ and longer ones by m_122411_. Indices
            // outside the array come back as -1 and are skipped.
            int index = horizontalIndex(direction, connections.length);
            if (index < 0) {
                continue;
            }
            int connection = connections[index];
            if (connection > largest) {
                largest = connection;
                source = direction;
            }
        }
        return largest < coreRadius ? null : source;
    }

    public static int horizontalIndex(Direction direction, int length) {
        int index = length == CoordUtils.HORIZONTALS.length
            ? direction.m_122416_()
            : direction.m_122411_();
        return index >= 0 && index < length ? index : -1;
    }

    public static int[] connectionRadii(BranchBlock branch, BlockAndTintGetter level, BlockPos pos, BlockState state) {
        // Unlike the scratch helpers, this allocates a fresh array on each call. It stays all
        // zeros when the state's m_60734_ is not this branch.
        int[] radii = new int[6];
        if (state.m_60734_() != branch) {
            return radii;
        }

        int radius = branch.getRadius(state);
        BlockPos.MutableBlockPos neighbor = NEIGHBOR.get();
        for (Direction direction : DIRECTIONS) {
            neighbor.m_122159_(pos, direction);
            BlockState neighborState = level.m_8055_(neighbor);
            TreePart treePart = TreeHelper.getTreePart(neighborState);
            int connection = treePart.getRadiusForConnection(neighborState, level, neighbor, branch, direction, radius);
            // Clamped to the branch's own radius: with radius 4, a reported 7 becomes 4 and -1
            // becomes 0.
            radii[direction.m_122411_()] = Mth.m_14045_(connection, 0, radius);
        }
        return radii;
    }
}
