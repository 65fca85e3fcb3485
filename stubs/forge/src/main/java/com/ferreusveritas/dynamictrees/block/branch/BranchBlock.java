/* Stand-in for Dynamic Trees 1.20.1's BranchBlock: a branch of radius 1 to 24 that hydrates the leaves around it. */
package com.ferreusveritas.dynamictrees.block.branch;

import com.ferreusveritas.dynamictrees.api.cell.Cell;
import com.ferreusveritas.dynamictrees.api.treedata.TreePart;
import com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties;
import com.ferreusveritas.dynamictrees.tree.family.Family;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BranchBlock extends Block implements TreePart {
    public static final Property<Integer> RADIUS = Property.ofRange("radius", 1, 24);
    /** The cell value a branch offers leaves: more than any leaves hydration. */
    public static final int BRANCH_HYDRATION = 5;

    private final Family family;

    public BranchBlock(String name, Family family) {
        super(name, true, false, RADIUS);
        this.family = family;
    }

    public int getRadius(BlockState state) {
        return state.m_60734_() == this ? state.m_61143_(RADIUS) : 0;
    }

    public BlockState stateWithRadius(int radius) {
        return m_49966_().m_61124_(RADIUS, radius);
    }

    public Family getFamily() {
        return family;
    }

    /**
     * The cell is fixed whatever the radius, side or leaves properties, whereas Dynamic Trees asks
     * the leaves' cell kit for a branch cell.
     */
    @Override
    public Cell getHydrationCell(LevelAccessor level, BlockPos pos, BlockState state, Direction dir, LeavesProperties leavesProperties) {
        return () -> BRANCH_HYDRATION;
    }

    @Override
    public int getRadiusForConnection(BlockState state, BlockAndTintGetter level, BlockPos pos, BranchBlock from, Direction side, int fromRadius) {
        return getRadius(state);
    }
}
