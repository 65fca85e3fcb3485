/* Stand-in for Dynamic Trees 1.20.1's LeavesProperties: a leaves kind with its cell kit, light need and block. */
package com.ferreusveritas.dynamictrees.block.leaves;

import com.ferreusveritas.dynamictrees.api.cell.CellKit;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class LeavesProperties {
    private final CellKit cellKit;
    private final boolean canGrowOnGround;
    private final int lightRequirement;
    private final DynamicLeavesBlock block;

    public LeavesProperties(String name, CellKit cellKit, boolean canGrowOnGround, int lightRequirement) {
        this.cellKit = cellKit;
        this.canGrowOnGround = canGrowOnGround;
        this.lightRequirement = lightRequirement;
        this.block = new DynamicLeavesBlock(name, this);
    }

    public CellKit getCellKit() {
        return cellKit;
    }

    public boolean canGrowOnGround() {
        return canGrowOnGround;
    }

    public int getLightRequirement() {
        return lightRequirement;
    }

    public DynamicLeavesBlock getDynamicLeavesBlock() {
        return block;
    }

    /** The leaves with this hydration; no hydration is no leaves. */
    public BlockState getDynamicLeavesState(int hydro) {
        return hydro <= 0 ? Blocks.f_50016_.m_49966_() : block.m_49966_().m_61124_(LeavesBlock.f_54418_, hydro);
    }

    /** How many leaves one update may visit. */
    protected int maxLeavesRecursion() {
        return 1024;
    }
}
