/*
 * Replaces the basic branch model's quad assembly, model-data building and render-type lookup.
 * getModelData packs each direction's connection radius and the branch family into
 * ModelConnections. getQuads reads those back on the unculled pass and assembles core, ring and
 * sleeve quads for every face from the shadowed model arrays. getRenderTypes builds a one-element
 * set on its first call and reuses it afterwards. The getSourceDir redirect makes that method
 * iterate the array from DttBranchRender.directions() instead of Direction.values().
 */
package org.galderen.dtt.mixin.client;

import com.ferreusveritas.dynamictrees.block.branch.BranchBlock;
import com.ferreusveritas.dynamictrees.models.baked.BasicBranchBlockBakedModel;
import com.ferreusveritas.dynamictrees.models.modeldata.ModelConnections;
import com.ferreusveritas.dynamictrees.tree.family.Family;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

import org.galderen.dtt.client.DttBranchRender;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BasicBranchBlockBakedModel.class, remap = false)
public abstract class BasicBranchBlockBakedModelMixin {

    @Shadow
    @Final
    protected BakedModel[][] sleeves;

    @Shadow
    @Final
    protected BakedModel[][] cores;

    @Shadow
    @Final
    protected BakedModel[] rings;

    @Shadow
    protected abstract int getRadius(BlockState state);

    // Lazily built once; the render type of this model never changes.
    @Unique
    private volatile ChunkRenderTypeSet dtt$renderTypes;

    /**
     * Every Direction.values() call inside getSourceDir is routed here, so that method walks the
     * same direction array that getQuads uses.
     */
    @Redirect(
            method = "getSourceDir",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/Direction;values()[Lnet/minecraft/core/Direction;")
    )
    private Direction[] dtt$directions() {
        return DttBranchRender.directions();
    }

    @Overwrite
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        // Quads are produced only for the unculled request (side null). Each sub-model is then
        // queried once per face, so all faces are collected into that single list.
        if (state == null || side != null) {
            return Collections.emptyList();
        }

        final int coreRadius = this.getRadius(state);
        // Cores thicker than 8 get no quads here. The arrays below are indexed by coreRadius - 1,
        // so radius 1 uses slot 0 and radius 8 uses slot 7.
        if (coreRadius > 8) {
            return Collections.emptyList();
        }

        List<BakedQuad> quads = new ArrayList<>(24);
        // Serves as the radii array when the model data carries no ModelConnections.
        int[] connections = DttBranchRender.connectionScratch();
        Direction forceRingDir = null;
        // Twig thickness defaults to 1 unless a valid family supplies its primary thickness. It
        // decides which sleeves skip their own face further down.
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

        // Counts the directions whose radius at that direction's index is nonzero; the ring-only
        // and single-connection cases below both depend on this count.
        int numConnections = 0;
        for (Direction countDir : DttBranchRender.directions()) {
            if (connections[countDir.m_122411_()] != 0) {
                numConnections++;
            }
        }

        // With no connections but a ring-only direction set, the block draws only the ring face of
        // its core size on that side.
        if (numConnections == 0 && forceRingDir != null) {
            DttBranchRender.appendQuads(quads, this.rings[coreRadius - 1].getQuads(state, forceRingDir, random, data, renderType));
            return quads;
        }

        Direction sourceDir = DttBranchRender.sourceDirection(coreRadius, connections);
        // Shifting the index right by one folds each direction and its opposite into one axis
        // slot: indices 0 and 1 give 0, 2 and 3 give 1, 4 and 5 give 2. With no source direction
        // the core uses slot 0.
        int coreDir = sourceDir == null ? 0 : (sourceDir.m_122411_() >> 1);
        // With exactly one connection, the face opposite the source gets the ring model instead of
        // plain core bark.
        Direction coreRingDir = (numConnections == 1 && sourceDir != null) ? sourceDir.m_122424_() : null;

        for (Direction face : DttBranchRender.directions()) {
            int faceIndex = face.m_122411_();

            // No core quads are drawn on a face where a connection exactly as thick as the core
            // leaves the block. A thinner or absent connection still gets the core face.
            if (coreRadius != connections[faceIndex]) {
                BakedModel model = (coreRingDir != face)
                        ? this.cores[coreDir][coreRadius - 1]
                        : this.rings[coreRadius - 1];
                DttBranchRender.appendQuads(quads, model.getQuads(state, face, random, data, renderType));
            }

            // Sleeves are added only for cores below 8, so a radius-8 core shows just its core
            // faces.
            if (coreRadius != 8) {
                for (Direction connectionDirection : DttBranchRender.directions()) {
                    int connectionIndex = connectionDirection.m_122411_();
                    int connectionRadius = connections[connectionIndex];
                    if (connectionRadius <= 0) {
                        continue;
                    }
                    // A twig-sized sleeve leaves out its own outward face. For example, with
                    // twigRadius 1, a radius-1 connection to the north adds sleeve quads for the
                    // other five faces but none for the north face, while a radius-2 connection
                    // adds all six.
                    if (connectionRadius != twigRadius || face != connectionDirection) {
                        DttBranchRender.appendQuads(quads, this.sleeves[connectionIndex][connectionRadius - 1].getQuads(state, face, random, data, renderType));
                    }
                }
            }
        }

        return quads;
    }

    @Overwrite
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData extraData) {
        if (state.m_60734_() instanceof BranchBlock branch) {
            // Radii come from DttBranchRender.connectionRadii for this block's position. The
            // family is stored so that getQuads can read the twig thickness; non-branch blocks get
            // an empty ModelConnections.
            ModelConnections connections = new ModelConnections(DttBranchRender.connectionRadii(branch, level, pos, state));
            connections.setFamily(branch.getFamily());
            return connections.toModelData(extraData);
        }
        return new ModelConnections().toModelData(extraData);
    }

    @Overwrite
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        // The field is read once into a local so the null check and the return see the same value.
        // Concurrent first calls may each build a set and store it.
        var cached = this.dtt$renderTypes;
        if (cached == null) {
            cached = ChunkRenderTypeSet.of(((BasicBranchBlockBakedModel)(Object)this).getRenderType());
            this.dtt$renderTypes = cached;
        }
        return cached;
    }
}
