/*
 * Replaces hydration on the leaves block and hands its two leaf-update entry points to
 * DttV21LeafUpdateKernel when DttV21Config.optimizedLeaves() is on. updateHydro and
 * getHydrationLevelFromNeighbors both go through dtt$calculateHydration. That method reads the six
 * neighbouring states and asks a per-thread HydrationCache for a result keyed on world, packed
 * position, properties, game time and those states. Only on a miss does it build hydration cells
 * and run the cell solver. Scratch arrays and the mutable position are per thread, while the
 * chosen solver is kept on the block instance.
 */
package org.galderen.dtt.fabric.v21.mixin;

import com.dtteam.dynamictrees.api.cell.Cell;
import com.dtteam.dynamictrees.api.cell.CellSolver;
import com.dtteam.dynamictrees.api.treedata.TreePart;
import com.dtteam.dynamictrees.block.leaves.DynamicLeavesBlock;
import com.dtteam.dynamictrees.block.leaves.LeavesProperties;
import com.dtteam.dynamictrees.tree.TreeHelper;

import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_2680;
import net.minecraft.class_5819;

import org.galderen.dtt.fabric.v21.DttV21Config;
import org.galderen.dtt.fabric.v21.DttV21LeafUpdateKernel;
import org.galderen.dtt.fabric.v21.DttV21StateHint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DynamicLeavesBlock.class, remap = false)
public abstract class DttV21DynamicLeavesBlockMixin {
    /**
     * Values of class_2350 fetched once; each value's ordinal() indexes the six-slot neighbour and
     * cell arrays below.
     */
    private static final class_2350[] DTT$DIRECTIONS = class_2350.values();
    /**
     * Per-thread scratch buffers reused by every hydration call; their contents only matter until
     * that call returns, since the solver and the cache consume them first.
     */
    private static final ThreadLocal<Cell[]> DTT$HYDRATION_CELLS = ThreadLocal.withInitial(() -> new Cell[6]);
    private static final ThreadLocal<class_2680[]> DTT$HYDRATION_STATES = ThreadLocal.withInitial(() -> new class_2680[6]);
    private static final ThreadLocal<HydrationCache> DTT$HYDRATION_CACHE = ThreadLocal.withInitial(HydrationCache::new);
    private static final ThreadLocal<class_2338.class_2339> DTT$HYDRATION_POS = ThreadLocal.withInitial(class_2338.class_2339::new);
    /**
     * Properties the cached solver was taken from, compared by identity; a different
     * LeavesProperties object makes dtt$calculateHydration fetch the solver again from its cell
     * kit.
     */
    @Unique private volatile LeavesProperties dtt$cachedSolverProperties;
    @Unique private volatile CellSolver dtt$cachedSolver;

    @Shadow public abstract LeavesProperties getLeavesProperties();
    @Shadow public abstract class_2680 getLeavesBlockStateForPlacement(class_1936 world, class_2338 pos, class_2680 defaultState, int newHydro, boolean worldGen);
    @Shadow public abstract boolean appearanceChangesWithHydro(int oldHydro, int newHydro);

    /**
     * When optimized leaves are on, the kernel's result becomes the return value and the original
     * body is cancelled; otherwise the original method runs as is.
     */
    @Inject(method = "updateAllLeaves", at = @At("HEAD"), cancellable = true, remap = false)
    private void dtt$updateAllLeaves(class_1936 world, class_2338 rootPos, class_2680 rootState, class_5819 rand, boolean akimboFlag, CallbackInfoReturnable<Boolean> cir) {
        if (DttV21Config.optimizedLeaves()) {
            cir.setReturnValue(DttV21LeafUpdateKernel.update((DynamicLeavesBlock) (Object) this, world, rootPos, rootState, rand, akimboFlag));
        }
    }

    @Inject(method = "updateLeaves", at = @At("HEAD"), cancellable = true, remap = false)
    private void dtt$updateLeaves(class_1936 world, class_2338 pos, class_2680 leaves, class_5819 rand, boolean recursing, CallbackInfoReturnable<Integer> cir) {
        if (DttV21Config.optimizedLeaves()) {
            cir.setReturnValue(DttV21LeafUpdateKernel.updateLeaves((DynamicLeavesBlock) (Object) this, world, pos, leaves, rand, recursing));
        }
    }

    @Overwrite(remap = false)
    public int getHydrationLevelFromNeighbors(class_1936 world, class_2338 leavesPos, LeavesProperties leavesProperties) {
        return dtt$calculateHydration(world, leavesPos, leavesProperties);
    }

    /**
     * Writes a new leaves state only when the computed hydration differs from the stored one, and
     * returns the computed value either way.
     */
    @Overwrite(remap = false)
    public int updateHydro(class_1936 world, class_2338 pos, class_2680 state, boolean worldGen) {
        LeavesProperties leavesProperties = getLeavesProperties();
        int oldHydro = state.method_11654(class_2397.field_11199);
        int newHydro = dtt$calculateHydration(world, pos, leavesProperties);
        if (oldHydro != newHydro) {
            class_2680 newState = getLeavesBlockStateForPlacement(world, pos, leavesProperties.getDynamicLeavesState(newHydro), oldHydro, worldGen);
            // Flag choice: 3 when hydration reaches 0, 2 when appearanceChangesWithHydro reports a
            // visible change, else 4; e.g. old 4 to new 0 takes 3 without asking
            // appearanceChangesWithHydro.
            int flags = newHydro == 0 ? 3 : appearanceChangesWithHydro(oldHydro, newHydro) ? 2 : 4;
            world.method_8652(pos, newState, flags);
        }
        return newHydro;
    }

    @Unique
    private int dtt$calculateHydration(class_1936 world, class_2338 leavesPos, LeavesProperties leavesProperties) {
        CellSolver solver = dtt$cachedSolver;
        if (dtt$cachedSolverProperties != leavesProperties || solver == null) {
            solver = leavesProperties.getCellKit().getCellSolver();
            dtt$cachedSolver = solver;
            dtt$cachedSolverProperties = leavesProperties;
        }

        Cell[] cells = DTT$HYDRATION_CELLS.get();
        class_2680[] neighbors = DTT$HYDRATION_STATES.get();
        class_2338.class_2339 neighbor = DTT$HYDRATION_POS.get();
        // The first pass only reads neighbour states, which is all the cache needs to decide
        // whether a stored value still applies.
        for (class_2350 dir : DTT$DIRECTIONS) {
            neighbor.method_25505(leavesPos, dir);
            neighbors[dir.ordinal()] = world.method_8320(neighbor);
        }

        HydrationCache cache = DTT$HYDRATION_CACHE.get();
        // Game time limits hits to the same tick of a class_1937; other worlds all use the
        // Long.MIN_VALUE sentinel, so their entries stay valid until a key field or neighbour
        // state changes.
        long time = world instanceof class_1937 level ? level.method_8510() : Long.MIN_VALUE;
        Integer cached = cache.lookup(world, leavesPos.method_10063(), leavesProperties, time, neighbors);
        if (cached != null) {
            return cached;
        }

        // The mutable position is set again because the first loop left it on the last neighbour;
        // getHydrationCell needs the position of the neighbour it is asked about.
        for (class_2350 dir : DTT$DIRECTIONS) {
            int index = dir.ordinal();
            neighbor.method_25505(leavesPos, dir);
            class_2680 neighborState = neighbors[index];
            TreePart treePart = TreeHelper.getTreePart(neighborState);
            cells[index] = treePart.getHydrationCell(world, neighbor, neighborState, dir, leavesProperties);
        }
        int result = solver.solve(cells);
        cache.store(world, leavesPos.method_10063(), leavesProperties, time, neighbors, result);
        return result;
    }

    /**
     * Uses a state pre-fetched by DttV21StateHint for pos when one is waiting, otherwise reads the
     * world. Existing leaves are rejected; otherwise hasAdequateLight is checked first, then
     * method_26215 or method_45474 on the state.
     */
    @Overwrite(remap = false)
    public boolean isLocationSuitableForNewLeaves(class_1936 world, LeavesProperties leavesProperties, class_2338 pos) {
        class_2680 state = DttV21StateHint.consume(pos);
        if (state == null) {
            state = world.method_8320(pos);
        }

        if (TreeHelper.isLeaves(state)) return false;

        return hasAdequateLight(state, world, leavesProperties, pos) && (state.method_26215() || state.method_45474());
    }

    @Shadow
    public abstract boolean hasAdequateLight(class_2680 blockState, class_1936 world, LeavesProperties leavesProperties, class_2338 pos);

    /**
     * Direct-mapped per-thread cache of 512 slots. Each slot holds its key fields, six neighbour
     * states at index*6 to index*6+5, and the solved value. A hit needs every key field and every
     * state to match by reference, so any neighbour change misses, and a colliding position simply
     * overwrites the slot.
     */
    private static final class HydrationCache {
        private static final int SIZE = 512;
        private static final int MASK = SIZE - 1;
        private final long[] positions = new long[SIZE];
        private final Object[] levels = new Object[SIZE];
        private final LeavesProperties[] properties = new LeavesProperties[SIZE];
        private final long[] times = new long[SIZE];
        private final class_2680[] states = new class_2680[SIZE * 6];
        private final int[] values = new int[SIZE];

        private Integer lookup(Object level, long pos, LeavesProperties leavesProperties, long time, class_2680[] currentStates) {
            int index = slot(pos);
            if (levels[index] != level || positions[index] != pos || properties[index] != leavesProperties || times[index] != time) {
                return null;
            }
            int base = index * 6;
            for (int i = 0; i < 6; i++) {
                if (states[base + i] != currentStates[i]) return null;
            }
            return values[index];
        }

        private void store(Object level, long pos, LeavesProperties leavesProperties, long time, class_2680[] currentStates, int value) {
            int index = slot(pos);
            levels[index] = level;
            positions[index] = pos;
            properties[index] = leavesProperties;
            times[index] = time;
            int base = index * 6;
            for (int i = 0; i < 6; i++) {
                states[base + i] = currentStates[i];
            }
            values[index] = value;
        }

        /**
         * Spreads the packed position with xor-shifts and two multiplications, then keeps the low
         * 9 bits (MASK 511), so the slot is always 0 to 511.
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
