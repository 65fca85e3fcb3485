/* Stand-in for Dynamic Trees 1.20.1's SurfaceRootBlockBakedModel: surface roots drawn from core, sleeve and vertical models. */
package com.ferreusveritas.dynamictrees.models.baked;

import com.ferreusveritas.dynamictrees.block.branch.SurfaceRootBlock;
import com.ferreusveritas.dynamictrees.util.CoordUtils;
import com.ferreusveritas.dynamictrees.util.RootConnections;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class SurfaceRootBlockBakedModel implements BakedModel {
    private final BakedModel[][] sleeves = new BakedModel[4][8];
    private final BakedModel[][] cores = new BakedModel[2][8];
    private final BakedModel[][] verts = new BakedModel[4][8];

    /** Bakes the parts by name: "root sleeve SOUTH r3" and "root vert SOUTH r3" by 2D index, "root core Z r3" by axis. */
    public SurfaceRootBlockBakedModel(Function<String, BakedModel> bake) {
        for (int r = 0; r < 8; r++) {
            for (Direction dir : CoordUtils.HORIZONTALS) {
                sleeves[dir.m_122416_()][r] = bake.apply("root sleeve " + dir + " r" + (r + 1));
                verts[dir.m_122416_()][r] = bake.apply("root vert " + dir + " r" + (r + 1));
            }
            cores[0][r] = bake.apply("root core Z r" + (r + 1));
            cores[1][r] = bake.apply("root core X r" + (r + 1));
        }
    }

    protected int getRadius(BlockState state) {
        return state.m_61143_(SurfaceRootBlock.RADIUS);
    }

    /** The core runs along the source's axis: 0 north-south (or none), 1 west-east. */
    protected int resolveCoreDir(Direction sourceDir) {
        return sourceDir.m_122411_() >> 2;
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData extraData) {
        return extraData.derive().with(RootConnections.ROOT_CONNECTIONS_PROPERTY,
                ((SurfaceRootBlock) state.m_60734_()).getConnectionData(level, pos)).build();
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        RootConnections connections = data.get(RootConnections.ROOT_CONNECTIONS_PROPERTY);
        List<BakedQuad> quads = new ArrayList<>();
        if (side == null || state == null || connections == null) {
            return quads;
        }
        int radius = getRadius(state);
        if (state.m_61143_(SurfaceRootBlock.GROUNDED)) {
            quads.addAll(cores[0][radius - 1].getQuads(state, side, random, data, renderType));
        }
        for (Direction dir : CoordUtils.HORIZONTALS) {
            int connection = Math.min(connections.getAllRadii()[dir.m_122416_()], radius);
            if (connection > 0) {
                quads.addAll(sleeves[dir.m_122416_()][connection - 1].getQuads(state, side, random, data, renderType));
            }
        }
        return quads;
    }
}
