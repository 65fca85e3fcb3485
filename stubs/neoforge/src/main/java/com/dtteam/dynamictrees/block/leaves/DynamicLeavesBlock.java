/* Stand-in for Dynamic Trees 1.21's DynamicLeavesBlock: leaves whose DISTANCE is their hydration from the cell kit. */
package com.dtteam.dynamictrees.block.leaves;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import com.dtteam.dynamictrees.api.cell.Cell;
import com.dtteam.dynamictrees.api.treedata.TreePart;
import com.dtteam.dynamictrees.tree.TreeHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class DynamicLeavesBlock extends LeavesBlock implements TreePart {
    private final LeavesProperties properties;

    /**
     * Calls LeavesBlock's no-argument constructor; Minecraft's LeavesBlock constructor takes block
     * properties instead.
     */
    public DynamicLeavesBlock(LeavesProperties properties) {
        this.properties = properties;
        properties.block = this;
    }

    public LeavesProperties getLeavesProperties() {
        return properties;
    }

    // Walks the connected leaves from pos, updating each; true when the leaves at pos remain
    public boolean updateAllLeaves(LevelAccessor level, BlockPos pos, BlockState state, RandomSource random,
        boolean requireInitialHydrationFalse) {
        Set<Long> seen = new HashSet<>();
        Deque<BlockPos> todo = new ArrayDeque<>();
        todo.add(pos);
        while (!todo.isEmpty() && seen.size() < properties.maxLeavesRecursion()) {
            BlockPos at = todo.poll();
            BlockState current = level.getBlockState(at);
            if (TreeHelper.isLeaves(current) && seen.add(at.asLong())
                && updateLeaves(level, at, current, random, requireInitialHydrationFalse) > 0) {
                for (Direction direction : Direction.values()) {
                    todo.add(at.relative(direction));
                }
            }
        }
        return TreeHelper.isLeaves(level.getBlockState(pos));
    }

    public int updateLeaves(LevelAccessor level, BlockPos pos, BlockState state, RandomSource random,
        boolean requireInitialHydrationFalse) {
        int hydro = updateHydro(level, pos, state, requireInitialHydrationFalse);
        if (hydro == 0 || !requireInitialHydrationFalse && removeIfInvalid(state, level, pos, random)) {
            return 0;
        }
        for (Direction direction : Direction.values()) {
            growLeavesIfLocationIsSuitable(level, properties, pos.relative(direction), null);
        }
        return hydro;
    }

    public int updateHydro(LevelAccessor level, BlockPos pos, BlockState state, boolean requireInitialHydrationFalse) {
        int hydro = getHydrationLevelFromNeighbors(level, pos, properties);
        if (hydro != state.getValue(DISTANCE)) {
            level.setBlock(pos, properties.getDynamicLeavesState(hydro), 3);
        }
        return hydro;
    }

    public int getHydrationLevelFromNeighbors(LevelAccessor level, BlockPos pos, LeavesProperties properties) {
        Cell[] cells = new Cell[6];
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.relative(direction);
            BlockState state = level.getBlockState(next);
            cells[direction.ordinal()] =
                TreeHelper.getTreePart(state).getHydrationCell(level, next, state, direction, properties);
        }
        return properties.getCellKit().getCellSolver().solve(cells);
    }

    public boolean isLocationSuitableForNewLeaves(LevelAccessor level, LeavesProperties properties, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !TreeHelper.isLeaves(state) && hasAdequateLight(state, level, properties, pos) && state.canBeReplaced();
    }

    public boolean hasAdequateLight(BlockState state, LevelAccessor level, LeavesProperties properties, BlockPos pos) {
        return level.getLight(pos) >= properties.lightRequirement;
    }

    // Leaves left in the dark die
    public boolean removeIfInvalid(BlockState state, LevelAccessor level, BlockPos pos, RandomSource random) {
        if (hasAdequateLight(state, level, properties, pos)) {
            return false;
        }
        level.setBlock(pos, Block.AIR.defaultBlockState(), 3);
        return true;
    }

    // Places leaves of the given hydration, or of the neighbours' one when null
    public boolean growLeavesIfLocationIsSuitable(
        LevelAccessor level, LeavesProperties properties, BlockPos pos, Integer hydro) {
        if (!isLocationSuitableForNewLeaves(level, properties, pos)) {
            return false;
        }
        int newHydro = hydro != null ? hydro : getHydrationLevelFromNeighbors(level, pos, properties);
        return newHydro != 0 && level.setBlock(
            pos, getLeavesBlockStateForPlacement(level, pos, properties.getDynamicLeavesState(newHydro), 0, false), 3);
    }

    public BlockState getLeavesBlockStateForPlacement(
        LevelAccessor level, BlockPos pos, BlockState state, int existingHydro, boolean requireInitialHydrationFalse) {
        return state;
    }

    public boolean appearanceChangesWithHydro(int oldHydro, int newHydro) {
        return false;
    }

    @Override
    public Cell getHydrationCell(
        LevelAccessor level, BlockPos pos, BlockState state, Direction direction, LeavesProperties leavesProperties) {
        return leavesProperties.getCellKit().getCellForLeaves(state.getValue(DISTANCE));
    }
}
