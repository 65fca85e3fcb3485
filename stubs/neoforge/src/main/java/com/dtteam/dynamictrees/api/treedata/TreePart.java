/* Stand-in for Dynamic Trees 1.21's TreePart: a block of a tree that offers leaves a hydration cell. */
package com.dtteam.dynamictrees.api.treedata;

import com.dtteam.dynamictrees.api.cell.Cell;
import com.dtteam.dynamictrees.block.leaves.LeavesProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public interface TreePart {
    Cell getHydrationCell(
        LevelAccessor level, BlockPos pos, BlockState state, Direction direction, LeavesProperties leavesProperties);
}
