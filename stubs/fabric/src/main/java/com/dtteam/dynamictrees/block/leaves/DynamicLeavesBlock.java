/* Stand-in for Dynamic Trees 1.21's DynamicLeavesBlock (intermediary names): leaves hydrated by their neighbours. */
package com.dtteam.dynamictrees.block.leaves;

import com.dtteam.dynamictrees.api.cell.Cell;
import com.dtteam.dynamictrees.api.treedata.TreePart;
import com.dtteam.dynamictrees.tree.TreeHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1936;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_2680;
import net.minecraft.class_5819;

public class DynamicLeavesBlock extends class_2397 implements TreePart {
    private static final int MIN_LIGHT = 8;
    private final LeavesProperties properties;

    public DynamicLeavesBlock(LeavesProperties properties) {
        this.properties = properties;
        properties.block = this;
    }

    public LeavesProperties getLeavesProperties() {
        return properties;
    }

    @Override
    public Cell getHydrationCell(class_1936 world, class_2338 pos, class_2680 state, class_2350 dir, LeavesProperties leavesProperties) {
        // Returns the raw distance; Dynamic Trees turns it into a cell through the cell kit's
        // getCellForLeaves.
        int hydro = state.method_11654(field_11199);
        return () -> hydro;
    }

    public boolean updateAllLeaves(class_1936 world, class_2338 rootPos, class_2680 rootState, class_5819 rand, boolean worldGen) {
        if (updateHydro(world, rootPos, rootState, worldGen) == 0) {
            return false;
        }
        Set<Long> visited = new HashSet<>();
        Deque<class_2338> queue = new ArrayDeque<>();
        queue.add(rootPos);
        while (!queue.isEmpty() && visited.size() < properties.maxLeavesRecursion()) {
            class_2338 pos = queue.poll();
            if (!visited.add(pos.method_10063())) {
                continue;
            }
            for (class_2350 dir : class_2350.values()) {
                class_2338 next = pos.relative(dir);
                growLeavesIfLocationIsSuitable(world, properties, next, null);
                class_2680 state = world.method_8320(next);
                if (TreeHelper.isLeaves(state) && updateHydro(world, next, state, worldGen) > 0) {
                    queue.add(next);
                }
            }
        }
        return true;
    }

    public int updateLeaves(class_1936 world, class_2338 pos, class_2680 state, class_5819 rand, boolean worldGen) {
        int hydro = updateHydro(world, pos, state, worldGen);
        for (class_2350 dir : class_2350.values()) {
            if (hydro > 1 || hydro == 1 && rand.method_43048(4) == 0) {
                growLeavesIfLocationIsSuitable(world, properties, pos.relative(dir), null);
            }
        }
        return hydro;
    }

    public int getHydrationLevelFromNeighbors(class_1936 world, class_2338 leavesPos, LeavesProperties leavesProperties) {
        Cell[] cells = new Cell[6];
        for (class_2350 dir : class_2350.values()) {
            class_2338 pos = leavesPos.relative(dir);
            class_2680 state = world.method_8320(pos);
            cells[dir.ordinal()] = TreeHelper.getTreePart(state).getHydrationCell(world, pos, state, dir, leavesProperties);
        }
        return leavesProperties.getCellKit().getCellSolver().solve(cells);
    }

    public int updateHydro(class_1936 world, class_2338 pos, class_2680 state, boolean worldGen) {
        int oldHydro = state.method_11654(field_11199);
        int newHydro = getHydrationLevelFromNeighbors(world, pos, properties);
        if (oldHydro != newHydro) {
            world.method_8652(pos, getLeavesBlockStateForPlacement(world, pos, properties.getDynamicLeavesState(newHydro), newHydro, worldGen), 3);
        }
        return newHydro;
    }

    public class_2680 getLeavesBlockStateForPlacement(class_1936 world, class_2338 pos, class_2680 defaultState, int newHydro, boolean worldGen) {
        return defaultState;
    }

    public boolean appearanceChangesWithHydro(int oldHydro, int newHydro) {
        return oldHydro == 0 || newHydro == 0;
    }

    public boolean growLeavesIfLocationIsSuitable(class_1936 world, LeavesProperties leavesProperties, class_2338 pos, Integer hydro) {
        if (!isLocationSuitableForNewLeaves(world, leavesProperties, pos)) {
            return false;
        }
        int newHydro = hydro != null ? hydro : getHydrationLevelFromNeighbors(world, pos, leavesProperties);
        return newHydro > 0 && world.method_8652(pos, leavesProperties.getDynamicLeavesState(newHydro), 3);
    }

    public boolean isLocationSuitableForNewLeaves(class_1936 world, LeavesProperties leavesProperties, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        return !TreeHelper.isLeaves(state) && hasAdequateLight(state, world, leavesProperties, pos) && (state.method_26215() || state.method_45474());
    }

    public boolean hasAdequateLight(class_2680 blockState, class_1936 world, LeavesProperties leavesProperties, class_2338 pos) {
        // Needs a fixed light of 8 and ignores leavesProperties, while Dynamic Trees takes the
        // need from the leaves properties' light requirement.
        return world.getLight(pos) >= MIN_LIGHT;
    }

    public boolean removeIfInvalid(class_2680 state, class_1936 world, class_2338 pos, class_5819 rand) {
        if (hasAdequateLight(state, world, properties, pos)) {
            return false;
        }
        world.method_8652(pos, properties.getDynamicLeavesState(0), 3);
        return true;
    }
}
