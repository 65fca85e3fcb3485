/* Stand-in for Minecraft 1.20.1's BakedQuad: one quad, known by the label of the model and side it was baked for. */
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
    private final String label;

    public BakedQuad(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
