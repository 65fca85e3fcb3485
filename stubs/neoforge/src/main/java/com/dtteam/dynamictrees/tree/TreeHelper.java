/* Stand-in for Dynamic Trees 1.21's TreeHelper: what tree part a block state is. */
package com.dtteam.dynamictrees.tree;

import com.dtteam.dynamictrees.api.cell.CellKit;
import com.dtteam.dynamictrees.api.treedata.TreePart;
import com.dtteam.dynamictrees.block.leaves.DynamicLeavesBlock;

import net.minecraft.world.level.block.state.BlockState;

public final class TreeHelper {
    private static final TreePart NULL_PART = (level, pos, state, direction, properties) -> CellKit.NULL_CELL;

    private TreeHelper() {
    }

    public static boolean isLeaves(BlockState state) {
        return state.getBlock() instanceof DynamicLeavesBlock;
    }

    public static TreePart getTreePart(BlockState state) {
        return state.getBlock() instanceof TreePart part ? part : NULL_PART;
    }
}
