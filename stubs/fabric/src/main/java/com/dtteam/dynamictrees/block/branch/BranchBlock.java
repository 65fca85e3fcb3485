/* Stand-in for Dynamic Trees 1.21's branch block: offers leaves the kit's hydrating cell. */
package com.dtteam.dynamictrees.block.branch;

import com.dtteam.dynamictrees.api.cell.Cell;
import com.dtteam.dynamictrees.api.treedata.TreePart;
import com.dtteam.dynamictrees.block.leaves.LeavesProperties;

import net.minecraft.Block;
import net.minecraft.class_1936;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;

public class BranchBlock extends Block implements TreePart {
    public BranchBlock() {
        super(false, false);
    }

    @Override
    public Cell getHydrationCell(class_1936 world, class_2338 pos, class_2680 state, class_2350 dir, LeavesProperties leavesProperties) {
        // Ignores radius and family; Dynamic Trees denies other families' leaves hydration.
        return leavesProperties.getCellKit().branchCell();
    }
}
