/* Stand-in for Dynamic Trees 1.21's BranchBlock: a branch offers leaves its cell kit's branch cell. */
package com.dtteam.dynamictrees.block.branch;

import com.dtteam.dynamictrees.api.cell.Cell;
import com.dtteam.dynamictrees.api.treedata.TreePart;
import com.dtteam.dynamictrees.block.leaves.LeavesProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BranchBlock extends Block implements TreePart {
    public BranchBlock() {
        // Passes only a not-replaceable flag, where Minecraft's Block constructor takes block
        // properties.
        super(false);
    }

    @Override
    public Cell getHydrationCell(
        LevelAccessor level, BlockPos pos, BlockState state, Direction direction, LeavesProperties leavesProperties) {
        return leavesProperties.getCellKit().getCellForBranch();
    }
}
