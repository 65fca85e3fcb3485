/*
 * Mixin into DynamicLeavesBlock. When DttV21Config.optimizedLeaves() is true, it redirects
 * updateAllLeaves and updateLeaves to DttV21LeafUpdateKernel, and it replaces the hydration and
 * leaf-placement methods whatever the flag. Hydration reads the six neighbour states, checks a
 * per-thread cache keyed by level, position, properties, game time and those exact states, and
 * only on a miss builds hydration cells and runs the cell solver. isLocationSuitableForNewLeaves
 * takes a state handed over by the kernel through DttV21StateHint before it falls back to reading
 * the block.
 */
package org.galderen.dtt.v21.mixin;

import com.dtteam.dynamictrees.api.cell.Cell;
import com.dtteam.dynamictrees.api.cell.CellSolver;
import com.dtteam.dynamictrees.api.treedata.TreePart;
import com.dtteam.dynamictrees.block.leaves.DynamicLeavesBlock;
import com.dtteam.dynamictrees.block.leaves.LeavesProperties;
import com.dtteam.dynamictrees.tree.TreeHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.galderen.dtt.v21.DttV21Config;
import org.galderen.dtt.v21.DttV21LeafUpdateKernel;
import org.galderen.dtt.v21.DttV21StateHint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DynamicLeavesBlock.class, remap = false)
public abstract class DttV21DynamicLeavesBlockMixin {
    private static final Direction[] DTT$DIRECTIONS = Direction.values();
    /**
     * Six-slot per-thread buffers indexed by Direction.ordinal(), overwritten on every hydration
     * calculation.
     */
    private static final ThreadLocal<Cell[]> DTT$HYDRATION_CELLS =
        ThreadLocal.withInitial(() -> new Cell[6]);
    private static final ThreadLocal<BlockState[]> DTT$HYDRATION_STATES =
        ThreadLocal.withInitial(() -> new BlockState[6]);
    private static final ThreadLocal<HydrationCache> DTT$HYDRATION_CACHE =
        ThreadLocal.withInitial(HydrationCache::new);
    private static final ThreadLocal<BlockPos.MutableBlockPos> DTT$HYDRATION_POS =
        ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    @Shadow
    public abstract LeavesProperties getLeavesProperties();

    @Shadow
    public abstract BlockState getLeavesBlockStateForPlacement(
        LevelAccessor level, BlockPos pos, BlockState state, int existingHydro, boolean requireInitialHydrationFalse);

    @Shadow
    public abstract boolean appearanceChangesWithHydro(int oldHydro, int newHydro);

    /**
     * Paired with dtt$cachedSolver so the solver is fetched again only when the properties object
     * changes.
     */
    @Unique
    private volatile LeavesProperties dtt$cachedSolverProperties;

    @Unique
    private volatile CellSolver dtt$cachedSolver;

    /**
     * Cancels the original at its head and returns the kernel's result only when the config flag
     * is on; otherwise the original body runs.
     */
    @Inject(method = "updateAllLeaves", at = @At("HEAD"), cancellable = true, remap = false)
    private void dtt$updateAllLeaves(LevelAccessor level, BlockPos pos, BlockState state, RandomSource random,
        boolean requireInitialHydrationFalse, CallbackInfoReturnable<Boolean> callback) {
        if (DttV21Config.optimizedLeaves()) {
            callback.setReturnValue(DttV21LeafUpdateKernel.update(
                (DynamicLeavesBlock) (Object) this, level, pos, state, random, requireInitialHydrationFalse));
        }
    }

    @Inject(method = "updateLeaves", at = @At("HEAD"), cancellable = true, remap = false)
    private void dtt$updateLeaves(LevelAccessor level, BlockPos pos, BlockState state, RandomSource random,
        boolean requireInitialHydrationFalse, CallbackInfoReturnable<Integer> callback) {
        if (DttV21Config.optimizedLeaves()) {
            callback.setReturnValue(DttV21LeafUpdateKernel.updateLeaves(
                (DynamicLeavesBlock) (Object) this, level, pos, state, random, requireInitialHydrationFalse));
        }
    }

    /**
     * Routes the neighbour-hydration query through the same cached calculation as updateHydro.
     */
    @Overwrite(remap = false)
    public int getHydrationLevelFromNeighbors(LevelAccessor level, BlockPos pos, LeavesProperties properties) {
        return this.dtt$calculateHydration(level, pos, properties);
    }

    /**
     * Writes the block only when the computed hydration differs from the stored DISTANCE value,
     * then returns the new hydration either way.
     */
    @Overwrite(remap = false)
    public int updateHydro(LevelAccessor level, BlockPos pos, BlockState state, boolean requireInitialHydrationFalse) {
        LeavesProperties properties = this.getLeavesProperties();
        int oldHydro = state.getValue(LeavesBlock.DISTANCE);
        int newHydro = this.dtt$calculateHydration(level, pos, properties);

        if (oldHydro != newHydro) {
            BlockState newState = this.getLeavesBlockStateForPlacement(
                level, pos, properties.getDynamicLeavesState(newHydro), oldHydro, requireInitialHydrationFalse);
            // The flags are chosen by case: 3 when the leaf dries out (newHydro 0), 2 when the
            // appearance changes between the old and new values, otherwise 4.
            int flags = newHydro == 0 ? 3 : this.appearanceChangesWithHydro(oldHydro, newHydro) ? 2 : 4;
            level.setBlock(pos, newState, flags);
        }
        return newHydro;
    }

    @Unique
    private int dtt$calculateHydration(LevelAccessor level, BlockPos pos, LeavesProperties properties) {
        CellSolver solver = this.dtt$cachedSolver;
        // Compares by reference, so a different properties instance, even an equal one, triggers a
        // new lookup.
        if (this.dtt$cachedSolverProperties != properties || solver == null) {
            solver = properties.getCellKit().getCellSolver();
            this.dtt$cachedSolver = solver;
            this.dtt$cachedSolverProperties = properties;
        }

        Cell[] cells = DTT$HYDRATION_CELLS.get();
        BlockState[] states = DTT$HYDRATION_STATES.get();
        BlockPos.MutableBlockPos neighbor = DTT$HYDRATION_POS.get();
        // All six states are read before the cache check because they are part of the cache key.
        for (Direction direction : DTT$DIRECTIONS) {
            neighbor.setWithOffset(pos, direction);
            states[direction.ordinal()] = level.getBlockState(neighbor);
        }

        // Reuse a result computed in the same tick for identical neighbor states
        HydrationCache cache = DTT$HYDRATION_CACHE.get();
        // Accessors that are not a Level all share the key Long.MIN_VALUE, so for them a hit
        // depends only on level, position, properties and identical states.
        long time = level instanceof Level world ? world.getGameTime() : Long.MIN_VALUE;
        Integer cached = cache.lookup(level, pos.asLong(), properties, time, states);
        if (cached != null) {
            return cached;
        }

        // On a miss, cells are built from the states already read; the neighbour position is
        // recomputed because getHydrationCell takes it.
        for (Direction direction : DTT$DIRECTIONS) {
            int index = direction.ordinal();
            neighbor.setWithOffset(pos, direction);
            BlockState neighborState = states[index];
            TreePart treePart = TreeHelper.getTreePart(neighborState);
            cells[index] = treePart.getHydrationCell(level, neighbor, neighborState, direction, properties);
        }

        int result = solver.solve(cells);
        // Overwrites whatever entry shared this slot, so the cache holds the most recent result
        // per slot.
        cache.store(level, pos.asLong(), properties, time, states, result);
        return result;
    }

    /**
     * A hinted state is used only when its position matches; existing leaves are never suitable,
     * and other blocks need adequate light and must be air or replaceable.
     */
    @Overwrite(remap = false)
    public boolean isLocationSuitableForNewLeaves(LevelAccessor level, LeavesProperties properties, BlockPos pos) {
        BlockState state = DttV21StateHint.consume(pos);
        if (state == null) {
            state = level.getBlockState(pos);
        }
        if (TreeHelper.isLeaves(state)) {
            return false;
        }
        return this.hasAdequateLight(state, level, properties, pos) && (state.isAir() || state.canBeReplaced());
    }

    @Shadow
    public abstract boolean hasAdequateLight(
        BlockState state, LevelAccessor level, LeavesProperties properties, BlockPos pos);

    /**
     * Direct-mapped cache with 512 slots and one entry each; positions that hash to the same slot
     * evict each other.
     */
    private static final class HydrationCache {
        private static final int SIZE = 512;
        private static final int MASK = SIZE - 1;

        private final long[] positions = new long[SIZE];
        private final Object[] levels = new Object[SIZE];
        private final LeavesProperties[] properties = new LeavesProperties[SIZE];
        private final long[] times = new long[SIZE];
        /**
         * Six neighbour states per slot, stored from offset slot * 6 in ordinal order.
         */
        private final BlockState[] states = new BlockState[SIZE * 6];
        private final int[] values = new int[SIZE];

        private Integer lookup(
            Object level, long position, LeavesProperties expectedProperties, long time, BlockState[] expectedStates) {
            int slot = slot(position);
            // Level, properties and states are compared by reference, so a hit needs the very same
            // objects that were stored.
            if (this.levels[slot] != level
                || this.positions[slot] != position
                || this.properties[slot] != expectedProperties
                || this.times[slot] != time) {
                return null;
            }
            int offset = slot * 6;
            for (int index = 0; index < 6; index++) {
                if (this.states[offset + index] != expectedStates[index]) {
                    return null;
                }
            }
            return this.values[slot];
        }

        private void store(
            Object level, long position, LeavesProperties expectedProperties, long time, BlockState[] expectedStates,
            int value) {
            int slot = slot(position);
            this.levels[slot] = level;
            this.positions[slot] = position;
            this.properties[slot] = expectedProperties;
            this.times[slot] = time;
            int offset = slot * 6;
            for (int index = 0; index < 6; index++) {
                this.states[offset + index] = expectedStates[index];
            }
            this.values[slot] = value;
        }

        /**
         * Mixes all 64 bits of the packed position, then keeps the low nine bits as a slot index
         * from 0 to 511.
         */
        private static int slot(long position) {
            long value = position;
            value ^= value >>> 33;
            value *= 0xff51afd7ed558ccdL;
            value ^= value >>> 33;
            value *= 0xc4ceb9fe1a85ec53L;
            value ^= value >>> 33;
            return (int) value & MASK;
        }
    }
}
