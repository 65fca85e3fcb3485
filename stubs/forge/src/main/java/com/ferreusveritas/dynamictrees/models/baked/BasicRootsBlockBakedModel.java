/* Stand-in for Dynamic Trees 1.20.1's BasicRootsBlockBakedModel: roots drawn as the sleeve faces of their connections. */
package com.ferreusveritas.dynamictrees.models.baked;

import com.ferreusveritas.dynamictrees.models.modeldata.ModelConnections;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class BasicRootsBlockBakedModel extends BasicBranchBlockBakedModel {
    private final BakedModel[][] sleeveFaces = new BakedModel[6][8];

    /** Bakes the branch parts, then the sleeve faces by name ("root sleeve face NORTH r3"). */
    public BasicRootsBlockBakedModel(RenderType renderType, Function<String, BakedModel> bake) {
        super(renderType, bake);
        for (Direction dir : Direction.values()) {
            for (int r = 0; r < 8; r++) {
                sleeveFaces[dir.m_122411_()][r] = bake.apply("root sleeve face " + dir + " r" + (r + 1));
            }
        }
    }

    /** The sleeve face of each connection facing side (null: their unculled quads). */
    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        ModelConnections connections = data.get(ModelConnections.CONNECTIONS_PROPERTY);
        List<BakedQuad> quads = new ArrayList<>();
        if (state == null || connections == null) {
            return quads;
        }
        for (Direction dir : Direction.values()) {
            int radius = connections.getAllRadii()[dir.m_122411_()];
            if (radius > 0 && (side == null || side == dir)) {
                quads.addAll(sleeveFaces[dir.m_122411_()][radius - 1].getQuads(state, side, random, data, renderType));
            }
        }
        return quads;
    }
}
