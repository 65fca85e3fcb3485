/* Stand-in for Dynamic Trees 1.20.1's DynamicLeavesBlock: leaves whose hydration comes from their neighbours. */
package com.ferreusveritas.dynamictrees.block.leaves;

import com.ferreusveritas.dynamictrees.api.TreeHelper;
import com.ferreusveritas.dynamictrees.api.cell.Cell;
import com.ferreusveritas.dynamictrees.api.treedata.TreePart;
import com.ferreusveritas.dynamictrees.block.branch.BranchBlock;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class DynamicLeavesBlock extends LeavesBlock implements TreePart {
    private final LeavesProperties properties;

    public DynamicLeavesBlock(String name, LeavesProperties properties) {
        super(name);
        this.properties = properties;
    }

    public LeavesProperties getProperties() {
        return properties;
    }

    /** Spreads hydration from the root leaves through the leaves around it and grows new leaves at their edge. */
    public boolean updateAllLeaves(LevelAccessor world, BlockPos rootPos, BlockState rootState, RandomSource rand, boolean worldGen) {
        if (updateHydro(world, rootPos, rootState, worldGen) == 0) {
            return false;
        }
        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        queue.add(rootPos);
        while (!queue.isEmpty() && visited.size() < properties.maxLeavesRecursion()) {
            BlockPos pos = queue.poll();
            if (!visited.add(pos)) {
                continue;
            }
            for (Direction dir : Direction.values()) {
                BlockPos next = pos.m_121945_(dir);
                BlockState state = world.m_8055_(next);
                if (!TreeHelper.isLeaves(state)) {
                    growLeavesIfLocationIsSuitable(world, properties, next, null);
                } else if (!visited.contains(next) && updateHydro(world, next, state, worldGen) > 0) {
                    queue.add(next);
                }
            }
        }
        return true;
    }

    /** One leaves block's random update: refresh its hydration, then try to grow leaves beside it. */
    public int updateLeaves(LevelAccessor world, BlockPos pos, BlockState state, RandomSource rand, boolean worldGen) {
        int hydro = updateHydro(world, pos, state, worldGen);
        if (hydro == 0 || !worldGen && removeIfLightIsInadequate(state, world, pos, rand)) {
            return 0;
        }
        for (Direction dir : Direction.values()) {
            if (hydro > 1 || rand.m_188503_(4) == 0) {
                growLeavesIfLocationIsSuitable(world, properties, pos.m_121945_(dir), null);
            }
        }
        return hydro;
    }

    public int updateHydro(LevelAccessor world, BlockPos pos, BlockState state, boolean worldGen) {
        int oldHydro = state.m_61143_(LeavesBlock.f_54418_);
        if (!canCheckSurroundings(world, pos)) {
            return oldHydro;
        }
        int newHydro = getHydrationLevelFromNeighbors(world, pos, properties);
        if (oldHydro != newHydro) {
            world.m_7731_(pos, getLeavesBlockStateForPlacement(world, pos, properties.getDynamicLeavesState(newHydro), oldHydro, worldGen), 3);
        }
        return newHydro;
    }

    public int getHydrationLevelFromNeighbors(LevelAccessor world, BlockPos pos, LeavesProperties leavesProperties) {
        Cell[] cells = new Cell[6];
        for (Direction dir : Direction.values()) {
            BlockPos next = pos.m_121945_(dir);
            BlockState state = world.m_8055_(next);
            cells[dir.ordinal()] = TreeHelper.getTreePart(state).getHydrationCell(world, next, state, dir, leavesProperties);
        }
        return leavesProperties.getCellKit().getCellSolver().solve(cells);
    }

    /** Places leaves where they are suitable, with the given hydration or else the one their neighbours give. */
    public boolean growLeavesIfLocationIsSuitable(LevelAccessor world, LeavesProperties leavesProperties, BlockPos pos, Integer hydro) {
        if (!isLocationSuitableForNewLeaves(world, leavesProperties, pos)) {
            return false;
        }
        int newHydro = hydro != null ? hydro : getHydrationLevelFromNeighbors(world, pos, leavesProperties);
        return newHydro > 0 && world.m_7731_(pos, leavesProperties.getDynamicLeavesState(newHydro), 2);
    }

    public boolean isLocationSuitableForNewLeaves(LevelAccessor world, LeavesProperties leavesProperties, BlockPos pos) {
        BlockState state = world.m_8055_(pos);
        return !TreeHelper.isLeaves(state) && (state.m_60795_() || state.m_247087_()) && hasAdequateLight(state, world, leavesProperties, pos);
    }

    protected boolean canCheckSurroundings(LevelAccessor world, BlockPos pos) {
        return world.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public boolean hasAdequateLight(BlockState state, LevelAccessor world, LeavesProperties leavesProperties, BlockPos pos) {
        return !(world instanceof Level level) || level.lightAt(pos) >= leavesProperties.getLightRequirement();
    }

    public boolean removeIfLightIsInadequate(BlockState state, LevelAccessor world, BlockPos pos, RandomSource rand) {
        return !hasAdequateLight(state, world, properties, pos) && world.m_7471_(pos, false);
    }

    public BlockState getLeavesBlockStateForPlacement(LevelAccessor world, BlockPos pos, BlockState leavesStateWithHydro, int oldHydro, boolean worldGen) {
        return leavesStateWithHydro;
    }

    /** These leaves look the same at every hydration. */
    public boolean appearanceChangesWithHydro(int oldHydro, int newHydro) {
        return false;
    }

    @Override
    public Cell getHydrationCell(LevelAccessor level, BlockPos pos, BlockState state, Direction dir, LeavesProperties leavesProperties) {
        // Returns the raw distance; Dynamic Trees turns it into a cell through the cell kit's
        // getCellForLeaves.
        int hydro = state.m_61143_(LeavesBlock.f_54418_);
        return () -> hydro;
    }

    /** Leaves take a twig's connection. */
    @Override
    public int getRadiusForConnection(BlockState state, BlockAndTintGetter level, BlockPos pos, BranchBlock from, Direction side, int fromRadius) {
        return fromRadius == 1 ? 1 : 0;
    }
}
