/* Stand-in for Minecraft 1.20.1's Weight (SRG names): a weight of a weighted entry. */
package net.minecraft.util.random;

public final class Weight {
    private final int value;

    public Weight(int value) {
        this.value = value;
    }

    public int m_146281_() {
        return value;
    }
}
