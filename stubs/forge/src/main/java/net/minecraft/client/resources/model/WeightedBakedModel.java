/* Stand-in for Minecraft 1.20.1's WeightedBakedModel (SRG field names): draws one of its weighted models. */
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

public class WeightedBakedModel implements BakedModel {
    private final int f_119540_;
    private final List<WeightedEntry.Wrapper<BakedModel>> f_119541_;

    public WeightedBakedModel(List<WeightedEntry.Wrapper<BakedModel>> list) {
        this.f_119541_ = list;
        // The weights are summed as an int here, so a total above Integer.MAX_VALUE wraps round,
        // unlike Minecraft, which sums them in a long and throws IllegalArgumentException.
        this.f_119540_ = list.stream().mapToInt(entry -> entry.m_142631_().m_146281_()).sum();
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        return draw(random).getQuads(state, side, random, data, renderType);
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return draw(random).getRenderTypes(state, random, data);
    }

    private BakedModel draw(RandomSource random) {
        int left = Math.abs((int) random.m_188505_()) % f_119540_;
        for (WeightedEntry.Wrapper<BakedModel> entry : f_119541_) {
            left -= entry.m_142631_().m_146281_();
            if (left < 0) {
                return entry.m_146310_();
            }
        }
        throw new IllegalStateException("weights do not add up to " + f_119540_);
    }
}
