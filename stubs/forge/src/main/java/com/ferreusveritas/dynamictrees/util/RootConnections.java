/* Stand-in for Dynamic Trees 1.20.1's RootConnections: a surface root's four horizontal connection radii and levels. */
package com.ferreusveritas.dynamictrees.util;

import net.minecraftforge.client.model.data.ModelProperty;

public class RootConnections {
    public static final ModelProperty<RootConnections> ROOT_CONNECTIONS_PROPERTY = new ModelProperty<>();
    public static final ConnectionLevel[] PLACEHOLDER_CONNECTION_LEVELS = {ConnectionLevel.MID, ConnectionLevel.MID, ConnectionLevel.MID, ConnectionLevel.MID};

    private final int[] radii;
    private final ConnectionLevel[] levels;

    public RootConnections() {
        this(new int[4], PLACEHOLDER_CONNECTION_LEVELS.clone());
    }

    /** Both indexed by the directions' 2D index. */
    public RootConnections(int[] radii, ConnectionLevel[] levels) {
        this.radii = radii;
        this.levels = levels;
    }

    public int[] getAllRadii() {
        return radii;
    }

    public ConnectionLevel[] getConnectionLevels() {
        return levels;
    }

    /** Where the joined root lies: level with this one, one lower or one higher. */
    public enum ConnectionLevel {
        MID(0), LOW(-1), HIGH(1);

        public final int yOffset;

        ConnectionLevel(int yOffset) {
            this.yOffset = yOffset;
        }
    }
}
