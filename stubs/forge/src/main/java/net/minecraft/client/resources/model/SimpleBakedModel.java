/* Stand-in for Minecraft 1.20.1's SimpleBakedModel: hands back the quads it was built with, per side (null: unculled). */
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> unculledFaces;
    private final Map<Direction, List<BakedQuad>> culledFaces;
    private final ChunkRenderTypeSet renderTypes;

    public SimpleBakedModel(List<BakedQuad> unculledFaces, Map<Direction, List<BakedQuad>> culledFaces, RenderType renderType) {
        this.unculledFaces = unculledFaces;
        this.culledFaces = culledFaces;
        this.renderTypes = ChunkRenderTypeSet.of(renderType);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        // A side missing from the map gives an empty list here, where Minecraft's SimpleBakedModel
        // gives null from its map lookup.
        return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return renderTypes;
    }
}
