/*
 * Replaces the surface-root model's model-data and quad methods. getModelData stores the block's
 * RootConnections under ROOT_CONNECTIONS_PROPERTY. getQuads reads the radii and connection levels
 * back and clamps each radius to the core radius. It then picks a core orientation from the
 * horizontal source direction and, for every face, appends core, sleeve and raised vertical quads.
 * Only the unculled request returns quads.
 */
package org.galderen.dtt.mixin.client;

import com.ferreusveritas.dynamictrees.block.branch.SurfaceRootBlock;
import com.ferreusveritas.dynamictrees.models.baked.SurfaceRootBlockBakedModel;
import com.ferreusveritas.dynamictrees.util.CoordUtils;
import com.ferreusveritas.dynamictrees.util.RootConnections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.galderen.dtt.client.DttBranchRender;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = SurfaceRootBlockBakedModel.class, remap = false)
public abstract class SurfaceRootBlockBakedModelMixin {

    @Shadow
    @Final
    private BakedModel[][] sleeves;

    @Shadow
    @Final
    private BakedModel[][] cores;

    @Shadow
    @Final
    private BakedModel[][] verts;

    @Shadow
    protected abstract int getRadius(BlockState state);

    @Shadow
    protected abstract int resolveCoreDir(Direction sourceDir);

    @Overwrite
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData extraData) {
        if (state.m_60734_() instanceof SurfaceRootBlock root) {
            RootConnections connections = root.getConnectionData(level, pos);
            // The builder starts empty, so nothing from extraData is carried into the returned
            // data.
            return ModelData.builder().with(RootConnections.ROOT_CONNECTIONS_PROPERTY, connections).build();
        }
        // Blocks that aren't surface roots still get an empty RootConnections under the property,
        // so getQuads always finds an entry.
        return ModelData.builder().with(RootConnections.ROOT_CONNECTIONS_PROPERTY, new RootConnections()).build();
    }

    @Overwrite
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        if (side != null || state == null) {
            return Collections.emptyList();
        }

        final int coreRadius = this.getRadius(state);
        List<BakedQuad> quads = new ArrayList<>(24);
        int[] connections = DttBranchRender.connectionScratch();
        // The scratch radii and level arrays stand in when the model data has no RootConnections.
        RootConnections.ConnectionLevel[] connectionLevels = DttBranchRender.rootLevelScratch();

        RootConnections connectionData = data.get(RootConnections.ROOT_CONNECTIONS_PROPERTY);
        if (connectionData != null) {
            connections = connectionData.getAllRadii();
            connectionLevels = connectionData.getConnectionLevels();
        }

        // Connections may not be thicker than the root core itself.
        for (int i = 0; i < connections.length; i++) {
            // Clamps in place, for example with coreRadius 3, radii {0, 0, 5, 2, -1, 3} become {0,
            // 0, 3, 2, 0, 3}. This keeps every sleeve index, connectionRadius - 1, below
            // coreRadius.
            connections[i] = Mth.m_14045_(connections[i], 0, coreRadius);
        }

        // When no horizontal source is found, DOWN is passed on so that resolveCoreDir still
        // receives a direction.
        Direction sourceDir = DttBranchRender.horizontalSourceDirection(coreRadius, connections);
        if (sourceDir == null) {
            sourceDir = Direction.DOWN;
        }
        int coreDir = this.resolveCoreDir(sourceDir);

        final boolean grounded = state.m_61143_(SurfaceRootBlock.GROUNDED) == Boolean.TRUE;

        for (Direction face : DttBranchRender.directions()) {
            // Core and sleeve quads are drawn only when the state is grounded. An ungrounded root
            // contributes just the vertical pieces of HIGH connections.
            if (grounded) {
                DttBranchRender.appendQuads(quads, this.cores[coreDir][coreRadius - 1].getQuads(state, face, random, data, renderType));
            }

            // A radius-8 core draws no connection pieces at all.
            if (coreRadius != 8) {
                for (Direction connectionDirection : CoordUtils.HORIZONTALS) {
                    // horizontalIndex maps the direction to its slot in the radii array. A
                    // negative index, or one beyond the levels array, skips that direction instead
                    // of indexing past either array.
                    int index = DttBranchRender.horizontalIndex(connectionDirection, connections.length);
                    if (index < 0 || index >= connectionLevels.length) {
                        continue;
                    }
                    int connectionRadius = connections[index];
                    if (connectionRadius <= 0) {
                        continue;
                    }
                    if (grounded) {
                        DttBranchRender.appendQuads(quads, this.sleeves[index][connectionRadius - 1].getQuads(state, face, random, data, renderType));
                    }
                    // A HIGH connection adds the vertical model at the same index and radius,
                    // whether or not the root is grounded.
                    if (connectionLevels[index] == RootConnections.ConnectionLevel.HIGH) {
                        DttBranchRender.appendQuads(quads, this.verts[index][connectionRadius - 1].getQuads(state, face, random, data, renderType));
                    }
                }
            }
        }

        return quads;
    }
}
