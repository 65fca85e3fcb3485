/* Stand-in for Dynamic Trees 1.21's LeavesProperties: a leaves kind's cell kit, states and recursion limit. */
package com.dtteam.dynamictrees.block.leaves;

import com.dtteam.dynamictrees.api.cell.CellKit;

import net.minecraft.Block;
import net.minecraft.class_2397;
import net.minecraft.class_2680;

public class LeavesProperties {
    private final CellKit cellKit;
    private final int maxRecursion;
    DynamicLeavesBlock block;

    public LeavesProperties(CellKit cellKit, int maxRecursion) {
        this.cellKit = cellKit;
        this.maxRecursion = maxRecursion;
    }

    public CellKit getCellKit() {
        return cellKit;
    }

    public class_2680 getDynamicLeavesState(int hydro) {
        return hydro == 0 ? Block.AIR.defaultState() : block.defaultState().with(class_2397.field_11199, hydro);
    }

    int maxLeavesRecursion() {
        return maxRecursion;
    }
}
