/* Stand-in for Dynamic Trees 1.20.1's PalmLeavesBakedModel: one frond model for each of the eight frond directions. */
package com.ferreusveritas.dynamictrees.models.baked;

import com.ferreusveritas.dynamictrees.block.leaves.PalmLeavesProperties;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

public class PalmLeavesBakedModel implements BakedModel {
    protected final BakedModel[] bakedFronds = new BakedModel[8];

    /** Bakes the fronds by name: "frond 1" to "frond 8". */
    public PalmLeavesBakedModel(Function<String, BakedModel> bake) {
        for (int i = 0; i < 8; i++) {
            bakedFronds[i] = bake.apply("frond " + (i + 1));
        }
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        int direction = state == null ? 0 : state.m_61143_(PalmLeavesProperties.DynamicPalmLeavesBlock.DIRECTION);
        return side != null || direction == 0 ? List.of() : bakedFronds[direction - 1].getQuads(state, null, random, data, renderType);
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return ChunkRenderTypeSet.of(RenderType.m_110457_());
    }
}
