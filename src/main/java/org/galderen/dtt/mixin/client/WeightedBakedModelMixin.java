/*
 * Replaces the weighted model's quad and render-type methods so that each one picks an entry by
 * walking the shadowed weighted list with a value derived from the random source's next long, then
 * delegates to the chosen model. The shadow aliases let both fields bind under either field name.
 * The two methods repeat the same selection independently; neither stores its choice.
 */
package org.galderen.dtt.mixin.client;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = WeightedBakedModel.class, remap = false)
public abstract class WeightedBakedModelMixin {

    @Shadow(aliases = "f_119540_") @Final private int totalWeight;
    @Shadow(aliases = "f_119541_") @Final private List<WeightedEntry.Wrapper<BakedModel>> list;

    @Overwrite
    public List<BakedQuad> getQuads(BlockState state, Direction direction, RandomSource random, ModelData data, RenderType renderType) {
        // The walk subtracts each weight until the remainder goes negative. With weights 3 and 5
        // (total 8), i = 2 picks the first entry, and i = 4 becomes 1 then -4, so it picks the
        // second.
        int i = Math.abs((int)random.m_188505_()) % this.totalWeight;
        WeightedEntry.Wrapper<BakedModel> selected = null;
        for (int idx = 0; idx < this.list.size(); idx++) {
            WeightedEntry.Wrapper<BakedModel> entry = this.list.get(idx);
            i -= entry.m_142631_().m_146281_();
            if (i < 0) {
                selected = entry;
                break;
            }
        }
        // When the walk finishes without a pick, the result is an empty list.
        return selected == null ? Collections.emptyList() : selected.m_146310_().getQuads(state, direction, random, data, renderType);
    }

    @Overwrite
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData modelData) {
        // This runs its own draw, so it chooses the same entry as getQuads only when rand yields
        // the same long as the source given there.
        int i = Math.abs((int) rand.m_188505_()) % this.totalWeight;
        WeightedEntry.Wrapper<BakedModel> selected = null;
        for (int idx = 0; idx < this.list.size(); idx++) {
            WeightedEntry.Wrapper<BakedModel> entry = this.list.get(idx);
            i -= entry.m_142631_().m_146281_();
            if (i < 0) {
                selected = entry;
                break;
            }
        }
        // When the walk finishes without a pick, the result is ChunkRenderTypeSet.none().
        return selected == null ? ChunkRenderTypeSet.none() : selected.m_146310_().getRenderTypes(state, rand, modelData);
    }
}
