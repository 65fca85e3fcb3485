/*
 * Short-circuits face-culled quad requests on the roots model through a head injection, while
 * unculled requests (side null) fall through to the original getQuads. For a culled face it reads
 * that face's connection radius from ModelConnections and returns the quads of the matching sleeve
 * face. If the model's render type isn't the one from RenderType.m_110451_(), or the face has no
 * connection, it returns nothing.
 */
package org.galderen.dtt.mixin.client;

import com.ferreusveritas.dynamictrees.models.baked.BasicRootsBlockBakedModel;
import com.ferreusveritas.dynamictrees.models.modeldata.ModelConnections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.galderen.dtt.client.DttBranchRender;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BasicRootsBlockBakedModel.class, remap = false)
public abstract class BasicRootsBlockBakedModelMixin {

    @Shadow
    @Final
    private BakedModel[][] sleeveFaces;

    @Inject(method = "getQuads", at = @At("HEAD"), cancellable = true)
    private void dtt$fastRootQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType, CallbackInfoReturnable<List<BakedQuad>> cir) {
        // Unculled quads are left to the original method.
        if (side == null) {
            return;
        }
        // A null state, or a model whose render type differs from RenderType.m_110451_(), answers
        // every culled face with an empty list.
        if (state == null || ((BasicRootsBlockBakedModel)(Object)this).getRenderType() != RenderType.m_110451_()) {
            cir.setReturnValue(Collections.emptyList());
            return;
        }

        // Serves as the radii array when the model data carries no ModelConnections.
        int[] connections = DttBranchRender.connectionScratch();
        ModelConnections connectionData = data.get(ModelConnections.CONNECTIONS_PROPERTY);
        if (connectionData != null) {
            connections = connectionData.getAllRadii();
        }

        // Only the sleeve leaving through the requested face counts: a radius of 3 on that side
        // selects sleeveFaces[side][2]. A zero or negative radius yields an empty list.
        int radius = connections[side.m_122411_()];
        if (radius <= 0) {
            cir.setReturnValue(new ArrayList<>(0));
            return;
        }

        List<BakedQuad> quads = new ArrayList<>(4);
        DttBranchRender.appendQuads(quads, this.sleeveFaces[side.m_122411_()][radius - 1].getQuads(state, side, random, data, renderType));
        // Setting a return value cancels the original method, so it runs only for the unculled
        // requests passed through above.
        cir.setReturnValue(quads);
    }
}
