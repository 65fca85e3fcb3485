/* Stand-in for Dynamic Trees 1.21's LeavesProperties: a leaves kind's cell kit, block, recursion and light limits. */
package com.dtteam.dynamictrees.block.leaves;

import com.dtteam.dynamictrees.api.cell.CellKit;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class LeavesProperties {
    final int lightRequirement;
    DynamicLeavesBlock block;
    private final CellKit cellKit;
    private final int maxLeavesRecursion;

    public LeavesProperties(CellKit cellKit, int maxLeavesRecursion, int lightRequirement) {
        this.cellKit = cellKit;
        this.maxLeavesRecursion = maxLeavesRecursion;
        this.lightRequirement = lightRequirement;
    }

    public CellKit getCellKit() {
        return cellKit;
    }

    public BlockState getDynamicLeavesState(int hydro) {
        return hydro == 0
            ? Block.AIR.defaultBlockState()
            : block.defaultBlockState().setValue(LeavesBlock.DISTANCE, hydro);
    }

    protected int maxLeavesRecursion() {
        return maxLeavesRecursion;
    }
}
