/*
 * Exposes LeavesProperties.maxLeavesRecursion through a mixin invoker; the leaf kernel uses the
 * value to cap how far its traversal reaches.
 */
package org.galderen.dtt.v21.mixin;

import com.dtteam.dynamictrees.block.leaves.LeavesProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = LeavesProperties.class, remap = false)
public interface DttV21LeavesPropertiesAccessor {
    @Invoker("maxLeavesRecursion")
    int dtt$maxLeavesRecursion();
}
