/* Stand-in for Dynamic Trees 1.21's TreePart: a block that offers leaves a hydration cell. */
package com.dtteam.dynamictrees.api.treedata;

import com.dtteam.dynamictrees.api.cell.Cell;
import com.dtteam.dynamictrees.block.leaves.LeavesProperties;

import net.minecraft.class_1936;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;

public interface TreePart {
    Cell getHydrationCell(class_1936 world, class_2338 pos, class_2680 state, class_2350 dir, LeavesProperties leavesProperties);
}
