/* Stand-in for Dynamic Trees 1.20.1's BasicBranchBlockBakedModel: a branch of radius 1 to 8 drawn from core, ring and sleeve models. */
package com.ferreusveritas.dynamictrees.models.baked;

import com.ferreusveritas.dynamictrees.api.TreeHelper;
import com.ferreusveritas.dynamictrees.block.branch.BranchBlock;
import com.ferreusveritas.dynamictrees.models.modeldata.ModelConnections;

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
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

public class BasicBranchBlockBakedModel implements BakedModel {
    private static final String[] AXES = {"Y", "Z", "X"};

    protected final BakedModel[][] sleeves = new BakedModel[6][8];
    protected final BakedModel[][] cores = new BakedModel[3][8];
    /**
     * Baked but never drawn by getQuads, unlike the Dynamic Trees model, which draws rings.
     */
    protected final BakedModel[] rings = new BakedModel[8];
    private final RenderType renderType;

    /** Bakes each part by name ("sleeve NORTH r3", "core Y r3" by axis, "ring r3") as the model loader would. */
    public BasicBranchBlockBakedModel(RenderType renderType, Function<String, BakedModel> bake) {
        this.renderType = renderType;
        for (int r = 0; r < 8; r++) {
            for (Direction dir : Direction.values()) {
                sleeves[dir.m_122411_()][r] = bake.apply("sleeve " + dir + " r" + (r + 1));
            }
            for (int axis = 0; axis < 3; axis++) {
                cores[axis][r] = bake.apply("core " + AXES[axis] + " r" + (r + 1));
            }
            rings[r] = bake.apply("ring r" + (r + 1));
        }
    }

    public RenderType getRenderType() {
        return renderType;
    }

    protected int getRadius(BlockState state) {
        return ((BranchBlock) state.m_60734_()).getRadius(state);
    }

    /** The side of the thickest connection, when it is at least as thick as the core. */
    protected Direction getSourceDir(int coreRadius, int[] connections) {
        int largest = 0;
        Direction source = null;
        for (Direction dir : Direction.values()) {
            if (connections[dir.m_122411_()] > largest) {
                largest = connections[dir.m_122411_()];
                source = dir;
            }
        }
        return largest < coreRadius ? null : source;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        ModelConnections connections = data.get(ModelConnections.CONNECTIONS_PROPERTY);
        if (state == null || side != null || connections == null || getRadius(state) > 8) {
            return List.of();
        }
        int coreRadius = getRadius(state);
        int[] radii = connections.getAllRadii();
        Direction source = getSourceDir(coreRadius, radii);
        BakedModel core = cores[source == null ? 0 : source.m_122411_() >> 1][coreRadius - 1];
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction face : Direction.values()) {
            int radius = radii[face.m_122411_()];
            if (radius != coreRadius) {
                quads.addAll(core.getQuads(state, face, random, data, renderType));
            }
            if (radius > 0) {
                quads.addAll(sleeves[face.m_122411_()][radius - 1].getQuads(state, face, random, data, renderType));
            }
        }
        return quads;
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData extraData) {
        if (!(state.m_60734_() instanceof BranchBlock branch)) {
            return extraData;
        }
        int[] radii = new int[6];
        for (Direction dir : Direction.values()) {
            BlockPos next = pos.m_121945_(dir);
            BlockState other = level.m_8055_(next);
            int radius = TreeHelper.getTreePart(other).getRadiusForConnection(other, level, next, branch, dir, branch.getRadius(state));
            radii[dir.m_122411_()] = Math.min(radius, branch.getRadius(state));
        }
        ModelConnections connections = new ModelConnections(radii);
        connections.setFamily(branch.getFamily());
        return connections.toModelData(extraData);
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return ChunkRenderTypeSet.of(getRenderType());
    }
}
