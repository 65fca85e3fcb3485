/* Stand-in for Minecraft 1.20.1's Block (SRG member names): a name, solidity, replaceability and its states. */
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    public final boolean solid;
    public final boolean replaceable;
    private final String name;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(String name, boolean solid, boolean replaceable, Property<?>... properties) {
        this.name = name;
        this.solid = solid;
        this.replaceable = replaceable;
        Map<Property<?>, Comparable<?>> values = new HashMap<>();
        for (Property<?> property : properties) {
            // The default state takes each property's first listed value, where a Minecraft block
            // sets its own default state through registerDefaultState.
            values.put(property, property.values().get(0));
        }
        this.defaultState = stateOf(values);
    }

    /** The one state of this block with these values. */
    public synchronized BlockState stateOf(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), copy -> new BlockState(this, copy));
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    @Override
    public String toString() {
        return name;
    }
}
