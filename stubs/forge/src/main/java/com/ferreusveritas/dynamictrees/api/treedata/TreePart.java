/* Stand-in for Dynamic Trees 1.20.1's TreePart: what a tree block offers its neighbours. */
package com.ferreusveritas.dynamictrees.api.treedata;

import com.ferreusveritas.dynamictrees.api.cell.Cell;
import com.ferreusveritas.dynamictrees.block.branch.BranchBlock;
import com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only two methods are declared here; Dynamic Trees' own TreePart declares several more.
 */
public interface TreePart {
    Cell getHydrationCell(LevelAccessor level, BlockPos pos, BlockState state, Direction dir, LeavesProperties leavesProperties);

    int getRadiusForConnection(BlockState state, BlockAndTintGetter level, BlockPos pos, BranchBlock from, Direction side, int fromRadius);
}
