/*
 * Takes over the thick branch model's getQuads for radii above 8 through a head injection and
 * leaves smaller radii to the original method. It also routes Direction.values() inside that
 * method to DttBranchRender.directions(). For thick trunks, the radius is clamped to 9..24 and
 * connection radii, the ring-only direction and the family twig thickness come from
 * ModelConnections. Every face then gets bark quads, and the top and bottom faces add a ring or
 * top bark depending on their connections.
 */
package org.galderen.dtt.mixin.client;

import com.ferreusveritas.dynamictrees.block.branch.BranchBlock;
import com.ferreusveritas.dynamictrees.models.baked.ThickBranchBlockBakedModel;
import com.ferreusveritas.dynamictrees.models.modeldata.ModelConnections;
import com.ferreusveritas.dynamictrees.tree.family.Family;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.galderen.dtt.client.DttBranchRender;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ThickBranchBlockBakedModel.class, remap = false)
public abstract class ThickBranchBlockBakedModelMixin {

    @Shadow
    @Final
    private BakedModel[] trunksBark;

    @Shadow
    @Final
    private BakedModel[] trunksTopBark;

    @Shadow
    @Final
    private BakedModel[] trunksTopRings;

    @Shadow
    @Final
    private BakedModel[] trunksBotRings;

    /**
     * The redirect still matters because the original getQuads runs for every radius of 8 or less.
     */
    @Redirect(
            method = "getQuads",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/Direction;values()[Lnet/minecraft/core/Direction;")
    )
    private Direction[] dtt$directions() {
        return DttBranchRender.directions();
    }

    @Inject(method = "getQuads", at = @At("HEAD"), cancellable = true)
    private void dtt$fastThickQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType, CallbackInfoReturnable<List<BakedQuad>> cir) {
        // This check comes before the radius test, so null-state and culled requests get an empty
        // list for every radius and never reach the original method.
        if (state == null || side != null) {
            cir.setReturnValue(Collections.emptyList());
            return;
        }

        // The state's block must be a BranchBlock; any other block makes this cast throw
        // ClassCastException.
        int radius = ((BranchBlock) state.m_60734_()).getRadius(state);
        // Regular-sized branches are left to the original method.
        if (radius <= 8) {
            return;
        }

        // Clamping keeps modelIndex in 0..15: radius 9 maps to index 0, radius 20 to index 11, and
        // radius 30 to 24, index 15.
        int coreRadius = Mth.m_14045_(radius, 9, 24);
        List<BakedQuad> quads = new ArrayList<>(30);
        int[] connections = DttBranchRender.connectionScratch();
        Direction forceRingDir = null;
        int twigRadius = 1;

        ModelConnections connectionData = data.get(ModelConnections.CONNECTIONS_PROPERTY);
        if (connectionData != null) {
            connections = connectionData.getAllRadii();
            forceRingDir = connectionData.getRingOnly();
            Family family = connectionData.getFamily();
            if (family != null && family.isValid()) {
                twigRadius = family.getPrimaryThickness();
            }
        }

        int numConnections = 0;
        for (Direction countDir : DttBranchRender.directions()) {
            if (connections[countDir.m_122411_()] != 0) {
                numConnections++;
            }
        }

        // A ring-only direction with no connections yields an empty list here, unlike the basic
        // branch model, which draws a ring in that case.
        if (numConnections == 0 && forceRingDir != null) {
            cir.setReturnValue(quads);
            return;
        }

        if (forceRingDir != null) {
            // Zeroing that slot writes into the radii array itself, so the ring-only side counts
            // as unconnected in the horizontal and top/bottom checks below.
            connections[forceRingDir.m_122411_()] = 0;
            DttBranchRender.appendQuads(quads, this.trunksBotRings[coreRadius - 9].getQuads(state, forceRingDir, random, data, renderType));
        }
        // Indices 2 to 5 are the four horizontal directions in the Direction index order, so any
        // side branch sets this flag.
        boolean horizontalConnection = (connections[2] != 0 || connections[3] != 0 || connections[4] != 0 || connections[5] != 0);

        final int modelIndex = coreRadius - 9;
        for (Direction face : DttBranchRender.directions()) {
            DttBranchRender.appendQuads(quads, this.trunksBark[modelIndex].getQuads(state, face, random, data, renderType));

            if (face == Direction.UP || face == Direction.DOWN) {
                int faceConnection = connections[face.m_122411_()];
                // For example, with twigRadius 1, a core of 16 and no side branches, an up radius
                // of 0 gives the top ring. An up radius of 12 gives top bark, and an up radius of
                // 16 or more adds neither.
                if (faceConnection < twigRadius && !horizontalConnection) {
                    DttBranchRender.appendQuads(quads, this.trunksTopRings[modelIndex].getQuads(state, face, random, data, renderType));
                } else if (faceConnection < coreRadius) {
                    DttBranchRender.appendQuads(quads, this.trunksTopBark[modelIndex].getQuads(state, face, random, data, renderType));
                }
            }
        }

        cir.setReturnValue(quads);
    }

}
