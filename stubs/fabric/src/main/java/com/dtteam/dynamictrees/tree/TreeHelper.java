/* Stand-in for Dynamic Trees 1.21's TreeHelper: which tree part a block state is. */
package com.dtteam.dynamictrees.tree;

import com.dtteam.dynamictrees.api.treedata.TreePart;
import com.dtteam.dynamictrees.block.leaves.DynamicLeavesBlock;

import net.minecraft.class_2680;

public final class TreeHelper {
    private static final TreePart NULL_PART = (world, pos, state, dir, leavesProperties) -> () -> 0;

    private TreeHelper() {
    }

    public static TreePart getTreePart(class_2680 state) {
        return state.getBlock() instanceof TreePart part ? part : NULL_PART;
    }

    public static boolean isLeaves(class_2680 state) {
        return state.getBlock() instanceof DynamicLeavesBlock;
    }
}
