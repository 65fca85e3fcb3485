/* Stand-in for Dynamic Trees 1.20.1's ModelConnections: a branch's six connection radii, forced ring and family. */
package com.ferreusveritas.dynamictrees.models.modeldata;

import com.ferreusveritas.dynamictrees.tree.family.Family;

import net.minecraft.core.Direction;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;

public class ModelConnections {
    public static final ModelProperty<ModelConnections> CONNECTIONS_PROPERTY = new ModelProperty<>();

    private final int[] radii;
    private Direction ringOnly;
    private Family family = Family.NULL_FAMILY;

    public ModelConnections() {
        this(new int[6]);
    }

    /** Indexed by the directions' 3D index. */
    public ModelConnections(int[] radii) {
        this.radii = radii;
    }

    public int[] getAllRadii() {
        return radii;
    }

    public Direction getRingOnly() {
        return ringOnly;
    }

    /** Draws just the ring facing this side (used where no connections are known). */
    public ModelConnections setForceRing(Direction ringOnly) {
        this.ringOnly = ringOnly;
        return this;
    }

    public Family getFamily() {
        return family;
    }

    public void setFamily(Family family) {
        this.family = family;
    }

    public ModelData toModelData(ModelData extraData) {
        return extraData.derive().with(CONNECTIONS_PROPERTY, this).build();
    }
}
