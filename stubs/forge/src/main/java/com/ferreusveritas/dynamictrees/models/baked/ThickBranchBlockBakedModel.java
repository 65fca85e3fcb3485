/* Stand-in for Dynamic Trees 1.20.1's ThickBranchBlockBakedModel: trunks of radius 9 to 24; thinner branches as the branch model. */
package com.ferreusveritas.dynamictrees.models.baked;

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

public class ThickBranchBlockBakedModel extends BasicBranchBlockBakedModel {
    private final BakedModel[] trunksBark = new BakedModel[16];
    private final BakedModel[] trunksTopBark = new BakedModel[16];
    private final BakedModel[] trunksTopRings = new BakedModel[16];
    private final BakedModel[] trunksBotRings = new BakedModel[16];

    /** Bakes the branch parts, then the trunk parts by name ("trunk bark r12", "trunk top bark r12", ...). */
    public ThickBranchBlockBakedModel(RenderType renderType, Function<String, BakedModel> bake) {
        super(renderType, bake);
        for (int i = 0; i < 16; i++) {
            trunksBark[i] = bake.apply("trunk bark r" + (i + 9));
            trunksTopBark[i] = bake.apply("trunk top bark r" + (i + 9));
            trunksTopRings[i] = bake.apply("trunk top rings r" + (i + 9));
            trunksBotRings[i] = bake.apply("trunk bottom rings r" + (i + 9));
        }
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        if (state == null || getRadius(state) <= 8) {
            return super.getQuads(state, side, random, data, renderType);
        }
        List<BakedQuad> quads = new ArrayList<>();
        if (side != null) {
            return quads;
        }
        int index = getRadius(state) - 9;
        for (Direction face : Direction.values()) {
            quads.addAll(trunksBark[index].getQuads(state, face, random, data, renderType));
            if (face == Direction.UP || face == Direction.DOWN) {
                quads.addAll(trunksTopRings[index].getQuads(state, face, random, data, renderType));
            }
        }
        return quads;
    }
}
