/* Stand-in for Minecraft 1.20.1's WeightedEntry and WeightedEntry.Wrapper (SRG names): data with a weight. */
package net.minecraft.util.random;

public interface WeightedEntry {
    Weight m_142631_();

    class Wrapper<T> implements WeightedEntry {
        private final T data;
        private final Weight weight;

        public Wrapper(T data, Weight weight) {
            this.data = data;
            this.weight = weight;
        }

        @Override
        public Weight m_142631_() {
            return weight;
        }

        public T m_146310_() {
            return data;
        }
    }
}
