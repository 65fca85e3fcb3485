/* Stand-in for Dynamic Trees 1.20.1's TreeHelper: tells tree blocks apart. */
package com.ferreusveritas.dynamictrees.api;

import com.ferreusveritas.dynamictrees.api.treedata.TreePart;
import com.ferreusveritas.dynamictrees.block.branch.BranchBlock;
import com.ferreusveritas.dynamictrees.block.leaves.DynamicLeavesBlock;

import net.minecraft.world.level.block.state.BlockState;

public final class TreeHelper {
    /** Any block that is not part of a tree: no hydration, no connection. */
    public static final TreePart NULL_TREE_PART = new TreePart() {
        @Override
        public com.ferreusveritas.dynamictrees.api.cell.Cell getHydrationCell(net.minecraft.world.level.LevelAccessor level,
                net.minecraft.core.BlockPos pos, BlockState state, net.minecraft.core.Direction dir,
                com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties leavesProperties) {
            return () -> 0;
        }

        @Override
        public int getRadiusForConnection(BlockState state, net.minecraft.world.level.BlockAndTintGetter level,
                net.minecraft.core.BlockPos pos, BranchBlock from, net.minecraft.core.Direction side, int fromRadius) {
            return 0;
        }
    };

    private TreeHelper() {}

    public static boolean isLeaves(BlockState state) {
        return state.m_60734_() instanceof DynamicLeavesBlock;
    }

    public static boolean isBranch(BlockState state) {
        return state.m_60734_() instanceof BranchBlock;
    }

    public static TreePart getTreePart(BlockState state) {
        return state.m_60734_() instanceof TreePart part ? part : NULL_TREE_PART;
    }
}
