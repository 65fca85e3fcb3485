/*
 * Takes over hydration for dynamic leaves blocks. When DttConfig.optimizedLeaves() is on,
 * updateAllLeaves and updateLeaves go to LeafUpdateKernel; otherwise the original updateAllLeaves
 * is timed for DttMetrics. Hydration goes through dtt$calculateHydration, which first checks a
 * per-thread cache. For existing leaves on a ServerLevel with async leaves on, it then checks
 * HydrationBatchScheduler for a finished result, and otherwise builds cells and either queues them
 * or solves inline. Deferred results come back through dtt$applyHydrationResult, which writes
 * state the same way as updateHydro.
 */
package org.galderen.dtt.mixin;

import com.ferreusveritas.dynamictrees.api.TreeHelper;
import com.ferreusveritas.dynamictrees.api.cell.Cell;
import com.ferreusveritas.dynamictrees.api.cell.CellSolver;
import com.ferreusveritas.dynamictrees.api.treedata.TreePart;
import com.ferreusveritas.dynamictrees.block.leaves.DynamicLeavesBlock;
import com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.galderen.dtt.CellSolverValuesAccess;
import org.galderen.dtt.DttAsyncState;
import org.galderen.dtt.DttConfig;
import org.galderen.dtt.DttMetrics;
import org.galderen.dtt.DttStateHint;
import org.galderen.dtt.HydrationBatchScheduler;
import org.galderen.dtt.HydrationResultApplier;
import org.galderen.dtt.LeafUpdateKernel;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DynamicLeavesBlock.class, remap = false)
public abstract class DynamicLeavesBlockMixin implements HydrationResultApplier {
    /**
     * Start time of an unoptimized updateAllLeaves call on this thread, set at HEAD and taken at
     * RETURN.
     */
    private static final ThreadLocal<Long> DTT$ORIGINAL_START = new ThreadLocal<>();
    private static final Direction[] DTT$DIRECTIONS = Direction.values();
    /**
     * Per-thread scratch buffers, valid only until the current hydration call returns.
     */
    private static final ThreadLocal<Cell[]> DTT$HYDRATION_CELLS = ThreadLocal.withInitial(() -> new Cell[6]);
    private static final ThreadLocal<BlockState[]> DTT$HYDRATION_STATES = ThreadLocal.withInitial(() -> new BlockState[6]);
    private static final ThreadLocal<HydrationCache> DTT$HYDRATION_CACHE = ThreadLocal.withInitial(HydrationCache::new);
    private static final ThreadLocal<BlockPos.MutableBlockPos> DTT$HYDRATION_POS = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
    private static final ThreadLocal<BlockPos.MutableBlockPos> DTT$SUITABILITY_POS = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
    /**
     * Solver cache keyed by the identity of the properties it came from.
     */
    @Unique private volatile LeavesProperties dtt$cachedSolverProperties;
    @Unique private volatile CellSolver dtt$cachedSolver;

    @Shadow public abstract LeavesProperties getProperties();
    @Shadow protected abstract boolean canCheckSurroundings(LevelAccessor world, BlockPos pos);
    @Shadow public abstract BlockState getLeavesBlockStateForPlacement(LevelAccessor world, BlockPos pos, BlockState defaultState, int newHydro, boolean worldGen);
    @Shadow public abstract boolean appearanceChangesWithHydro(int oldHydro, int newHydro);
    @Shadow public abstract boolean hasAdequateLight(BlockState leavesBlockState, LevelAccessor world, LeavesProperties leavesProperties, BlockPos currentPos);

    /**
     * With optimized leaves, the kernel's result replaces the original method entirely; otherwise,
     * when metrics are on, the start time is kept for dtt$measureOriginal.
     */
    @Inject(method = "updateAllLeaves", at = @At("HEAD"), cancellable = true, remap = false)
    private void dtt$updateAllLeaves(LevelAccessor world, BlockPos rootPos, BlockState rootState, RandomSource rand, boolean akimboFlag, CallbackInfoReturnable<Boolean> cir) {
        if (DttConfig.optimizedLeaves()) {
            cir.setReturnValue(LeafUpdateKernel.update((DynamicLeavesBlock) (Object) this, world, rootPos, rootState, rand, akimboFlag));
        } else if (DttMetrics.enabled()) {
            DTT$ORIGINAL_START.set(System.nanoTime());
        }
    }

    @Inject(method = "updateAllLeaves", at = @At("RETURN"), remap = false)
    private void dtt$measureOriginal(LevelAccessor world, BlockPos rootPos, BlockState rootState, RandomSource rand, boolean akimboFlag, CallbackInfoReturnable<Boolean> cir) {
        if (!DttMetrics.enabled()) {
            return;
        }
        // start is null when HEAD recorded nothing on this thread, e.g. metrics were switched on
        // mid-call; remove() runs first so no later call sees this start.
        Long start = DTT$ORIGINAL_START.get();
        if (start != null) {
            DTT$ORIGINAL_START.remove();
            DttMetrics.recordOriginal(System.nanoTime() - start);
        }
    }

    @Inject(method = "updateLeaves", at = @At("HEAD"), cancellable = true, remap = false)
    private void dtt$updateLeaves(LevelAccessor world, BlockPos pos, BlockState leaves, RandomSource rand, boolean recursing, CallbackInfoReturnable<Integer> cir) {
        if (DttConfig.optimizedLeaves()) {
            cir.setReturnValue(LeafUpdateKernel.updateLeaves((DynamicLeavesBlock) (Object) this, world, pos, leaves, rand, recursing));
        }
    }

    /**
     * No state is passed, so this entry point always computes synchronously and never defers.
     */
    @Overwrite(remap = false)
    public int getHydrationLevelFromNeighbors(LevelAccessor world, BlockPos leavesPos, LeavesProperties leavesProperties) {
        return dtt$calculateHydration(world, leavesPos, leavesProperties, null);
    }

    @Overwrite(remap = false)
    public int updateHydro(LevelAccessor world, BlockPos pos, BlockState state, boolean worldGen) {
        // Clearing first ties any deferred mark seen after this call to this call alone.
        DttAsyncState.clear();
        LeavesProperties leavesProperties = getProperties();
        int oldHydro = state.m_61143_(LeavesBlock.f_54418_);

        if (!canCheckSurroundings(world, pos)) return oldHydro;

        // A deferred calculation returns oldHydro, so dtt$setHydro writes nothing until the batch
        // result is applied.
        int newHydro = dtt$calculateHydration(world, pos, leavesProperties, state);
        dtt$setHydro(world, pos, leavesProperties, oldHydro, newHydro, worldGen);
        return newHydro;
    }

    /**
     * Batch results land here: the old level comes from the state present now, not when the job
     * was queued, and worldGen is false. Returns whether a new state was written.
     */
    @Override
    public boolean dtt$applyHydrationResult(ServerLevel level, BlockPos pos, BlockState currentState, int hydration) {
        return dtt$setHydro(level, pos, getProperties(), currentState.m_61143_(LeavesBlock.f_54418_), hydration, false);
    }

    @Unique
    private boolean dtt$setHydro(LevelAccessor world, BlockPos pos, LeavesProperties leavesProperties, int oldHydro, int newHydro, boolean worldGen) {
        if (oldHydro == newHydro) return false;
        BlockState newState = getLeavesBlockStateForPlacement(world, pos, leavesProperties.getDynamicLeavesState(newHydro), oldHydro, worldGen);
        // 3 when hydration drops to 0, 2 when the look changes, else 4; e.g. 5 to 4 with no
        // visible change uses 4.
        int flags = newHydro == 0 ? 3 : appearanceChangesWithHydro(oldHydro, newHydro) ? 2 : 4;
        world.m_7731_(pos, newState, flags);
        return true;
    }

    // A leaves state given (existing leaves being updated) lets the hydration go through the async batches.
    @Unique
    private int dtt$calculateHydration(LevelAccessor world, BlockPos leavesPos, LeavesProperties leavesProperties, BlockState asyncState) {
        CellSolver solver = dtt$cachedSolver;
        if (dtt$cachedSolverProperties != leavesProperties || solver == null) {
            solver = leavesProperties.getCellKit().getCellSolver();
            dtt$cachedSolver = solver;
            dtt$cachedSolverProperties = leavesProperties;
        }

        Cell[] cells = DTT$HYDRATION_CELLS.get();
        BlockState[] neighbors = DTT$HYDRATION_STATES.get();
        BlockPos.MutableBlockPos neighbor = DTT$HYDRATION_POS.get();
        for (Direction dir : DTT$DIRECTIONS) {
            neighbor.m_122159_(leavesPos, dir);
            neighbors[dir.ordinal()] = world.m_8055_(neighbor);
        }

        HydrationCache cache = DTT$HYDRATION_CACHE.get();
        // Entries only hit within the same game tick of a Level; other accessors share
        // Long.MIN_VALUE as their time.
        long time = world instanceof Level level ? level.m_46467_() : Long.MIN_VALUE;
        Integer cached = cache.lookup(world, leavesPos.m_121878_(), leavesProperties, time, neighbors);
        if (cached != null) {
            return cached;
        }

        // Async needs a given leaves state, asyncLeaves on, a ServerLevel, and a solver
        // implementing CellSolverValuesAccess, which CellKitsBasicSolverMixin adds to
        // CellKits.BasicSolver.
        ServerLevel asyncLevel = asyncState != null && DttConfig.asyncLeaves() && world instanceof ServerLevel serverLevel && solver instanceof CellSolverValuesAccess ? serverLevel : null;
        if (asyncLevel != null) {
            // A finished batch result for these exact neighbours is returned directly and not put
            // in the thread cache.
            Integer ready = HydrationBatchScheduler.lookup(asyncLevel, leavesPos, leavesProperties, neighbors);
            if (ready != null) {
                return ready;
            }
        }

        // Build cells inline
        for (Direction dir : DTT$DIRECTIONS) {
            int index = dir.ordinal();
            // The mutable position is set again because the first loop left it on the last
            // neighbour.
            neighbor.m_122159_(leavesPos, dir);
            BlockState neighborState = neighbors[index];
            TreePart treePart = TreeHelper.getTreePart(neighborState);
            cells[index] = treePart.getHydrationCell(world, neighbor, neighborState, dir, leavesProperties);
        }
        int result;
        if (asyncLevel != null) {
            // Plain cell values feed both the queued job and the inline dtt$solveValues fallback.
            int[] values = new int[6];
            for (int i = 0; i < 6; i++) {
                values[i] = cells[i].getValue();
            }
            CellSolverValuesAccess access = (CellSolverValuesAccess) solver;
            // When the scheduler accepts the job, the caller gets the current level back and
            // nothing is cached; when it refuses, the same values are solved inline and cached.
            if (HydrationBatchScheduler.enqueue(asyncLevel, (DynamicLeavesBlock) (Object) this, leavesPos, asyncState, leavesProperties, neighbors, values, access.dtt$codes())) {
                DttAsyncState.markDeferred();
                return asyncState.m_61143_(LeavesBlock.f_54418_);
            }
            result = access.dtt$solveValues(values);
        } else {
            result = solver.solve(cells);
        }
        cache.store(world, leavesPos.m_121878_(), leavesProperties, time, neighbors, result);
        return result;
    }

    @Overwrite(remap = false)
    public boolean isLocationSuitableForNewLeaves(LevelAccessor world, LeavesProperties leavesProperties, BlockPos pos) {
        // Uses a pre-fetched state from DttStateHint when one exists for pos, otherwise reads the
        // world.
        BlockState state = DttStateHint.consume(pos);
        if (state == null) {
            state = world.m_8055_(pos);
        }
        Block targetBlock = state.m_60734_();
        
        // Fast path: target is already leaves
        if (TreeHelper.isLeaves(state)) {
            return false;
        }

        // Optimized: reuse MutableBlockPos
        BlockPos.MutableBlockPos below = DTT$SUITABILITY_POS.get();
        below.m_122159_(pos, Direction.DOWN);
        BlockState belowState = world.m_8055_(below);
        Block belowBlock = belowState.m_60734_();

        // Unless the properties allow growing on the ground, the spot is rejected if the block
        // below is a LiquidBlock, or passes m_60815_ while being neither a branch nor a
        // LeavesBlock.
        if (!leavesProperties.canGrowOnGround() && (belowState.m_60815_() && !TreeHelper.isBranch(belowState) && !(belowBlock instanceof LeavesBlock) || belowBlock instanceof LiquidBlock)) {
            return false;
        }

        // Upper half of a two-block plant: turn the lower half into its single-block form and remove the upper half
        if (targetBlock instanceof DoublePlantBlock && state.m_61143_(DoublePlantBlock.f_52858_) == DoubleBlockHalf.UPPER && belowBlock instanceof DoublePlantBlock && belowState.m_61143_(DoublePlantBlock.f_52858_) == DoubleBlockHalf.LOWER) {
            // Only these two plants get a replacement lower block; other double plants keep
            // theirs, and the upper half at pos is removed in every case. The world is changed
            // even if the light check below then rejects the spot.
            if (targetBlock == Blocks.f_50359_) {
                world.m_7731_(below, Blocks.f_50034_.m_49966_(), 3);
            } else if (targetBlock == Blocks.f_50360_) {
                world.m_7731_(below, Blocks.f_50035_.m_49966_(), 3);
            }
            world.m_7471_(pos, false);
            state = world.m_8055_(pos);
        }

        // Fast path for air
        if (state.m_60795_()) {
            return hasAdequateLight(state, world, leavesProperties, pos);
        }

        // Non-air states must pass m_247087_ before light is checked.
        return state.m_247087_() && hasAdequateLight(state, world, leavesProperties, pos);
    }

    /**
     * Direct-mapped per-thread cache of 512 slots, each holding key fields, six neighbour states
     * at index*6 onward, and the solved value. A hit needs every key field and state to match by
     * reference; a colliding position overwrites the slot.
     */
    private static final class HydrationCache {
        private static final int SIZE = 512;
        private static final int MASK = SIZE - 1;
        private final long[] positions = new long[SIZE];
        private final Object[] levels = new Object[SIZE];
        private final LeavesProperties[] properties = new LeavesProperties[SIZE];
        private final long[] times = new long[SIZE];
        private final BlockState[] states = new BlockState[SIZE * 6];
        private final int[] values = new int[SIZE];

        private Integer lookup(Object level, long pos, LeavesProperties leavesProperties, long time, BlockState[] currentStates) {
            int index = slot(pos);
            if (this.levels[index] != level || this.positions[index] != pos || this.properties[index] != leavesProperties || this.times[index] != time) {
                return null;
            }
            int base = index * 6;
            for (int i = 0; i < 6; i++) {
                if (this.states[base + i] != currentStates[i]) {
                    return null;
                }
            }
            return this.values[index];
        }

        private void store(Object level, long pos, LeavesProperties leavesProperties, long time, BlockState[] currentStates, int value) {
            int index = slot(pos);
            this.levels[index] = level;
            this.positions[index] = pos;
            this.properties[index] = leavesProperties;
            this.times[index] = time;
            int base = index * 6;
            for (int i = 0; i < 6; i++) {
                this.states[base + i] = currentStates[i];
            }
            this.values[index] = value;
        }

        /**
         * Spreads the packed position with xor-shifts and multiplications, then keeps the low 9
         * bits, so the slot is always 0 to 511.
         */
        private static int slot(long pos) {
            long h = pos;
            h ^= (h >>> 33);
            h *= 0xff51afd7ed558ccdL;
            h ^= (h >>> 33);
            h *= 0xc4ceb9fe1a85ec53L;
            h ^= (h >>> 33);
            return (int) h & MASK;
        }
    }
}
