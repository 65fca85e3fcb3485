/*
 * Replaces the palm leaves model's quad and render-type methods. Quads come only on the unculled
 * pass, from the one frond model chosen by the block state's DIRECTION value. Render types are a
 * single static set built once from RenderType.m_110457_() and returned for every call.
 */
package org.galderen.dtt.mixin.client;

import com.ferreusveritas.dynamictrees.block.leaves.PalmLeavesProperties;
import com.ferreusveritas.dynamictrees.models.baked.PalmLeavesBakedModel;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = PalmLeavesBakedModel.class, remap = false)
public abstract class PalmLeavesBakedModelMixin {

    @Shadow
    @Final
    protected BakedModel[] bakedFronds;

    @Unique
    private static final ChunkRenderTypeSet DTT$RENDER_TYPES = ChunkRenderTypeSet.of(RenderType.m_110457_());

    @Overwrite
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        // Any face-culled request or null state gets an empty list, so all frond geometry arrives
        // in the unculled pass.
        if (state == null || side != null) {
            return Collections.emptyList();
        }

        // A DIRECTION of 0 yields no quads. Other values map to bakedFronds[value - 1]; for
        // example, 3 selects bakedFronds[2], which is queried with a null side for its unculled
        // quads.
        int direction = state.m_61143_(PalmLeavesProperties.DynamicPalmLeavesBlock.DIRECTION);
        if (direction == 0) {
            return Collections.emptyList();
        }
        return this.bakedFronds[direction - 1].getQuads(state, null, random, data, renderType);
    }

    @Overwrite
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        // The state, random source and model data are ignored; every call returns the same set.
        return DTT$RENDER_TYPES;
    }
}
