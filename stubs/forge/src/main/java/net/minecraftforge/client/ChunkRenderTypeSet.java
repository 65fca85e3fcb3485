/* Stand-in for Forge's ChunkRenderTypeSet: the render layers a block model draws in. */
package net.minecraftforge.client;

import java.util.Iterator;
import java.util.List;

import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(List.of());

    private final List<RenderType> types;

    private ChunkRenderTypeSet(List<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        // Keeps argument order, where Forge's set iterates in chunk-layer order whatever the
        // argument order.
        return new ChunkRenderTypeSet(List.of(types).stream().distinct().toList());
    }

    public static ChunkRenderTypeSet none() {
        return NONE;
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }

    @Override
    public String toString() {
        return types.toString();
    }
}
