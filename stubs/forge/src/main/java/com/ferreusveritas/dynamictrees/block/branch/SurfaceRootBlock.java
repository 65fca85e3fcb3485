/* Stand-in for Dynamic Trees 1.20.1's SurfaceRootBlock: a root on the ground (radius 1 to 8) joined to roots and branches beside it. */
package com.ferreusveritas.dynamictrees.block.branch;

import com.ferreusveritas.dynamictrees.util.CoordUtils;
import com.ferreusveritas.dynamictrees.util.RootConnections;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class SurfaceRootBlock extends Block {
    public static final Property<Integer> RADIUS = Property.ofRange("radius", 1, 8);
    public static final Property<Boolean> GROUNDED = new Property<>("grounded", List.of(true, false));

    public SurfaceRootBlock(String name) {
        super(name, false, false, RADIUS, GROUNDED);
    }

    /** For each horizontal side, the radius of the root or branch beside it: level, one lower or one higher. */
    public RootConnections getConnectionData(BlockAndTintGetter level, BlockPos pos) {
        RootConnections connections = new RootConnections();
        for (Direction dir : CoordUtils.HORIZONTALS) {
            for (RootConnections.ConnectionLevel connectionLevel : RootConnections.ConnectionLevel.values()) {
                BlockPos beside = pos.m_121945_(dir);
                BlockPos next = new BlockPos(beside.m_123341_(), beside.m_123342_() + connectionLevel.yOffset, beside.m_123343_());
                BlockState state = level.m_8055_(next);
                int radius = state.m_60734_() instanceof SurfaceRootBlock ? state.m_61143_(RADIUS)
                        : state.m_60734_() instanceof BranchBlock branch ? branch.getRadius(state) : 0;
                if (radius > 0) {
                    connections.getAllRadii()[dir.m_122416_()] = radius;
                    connections.getConnectionLevels()[dir.m_122416_()] = connectionLevel;
                    break;
                }
            }
        }
        return connections;
    }
}
