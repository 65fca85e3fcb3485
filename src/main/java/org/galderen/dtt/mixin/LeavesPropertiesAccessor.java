/*
 * Mixin invoker exposing the maxLeavesRecursion method of LeavesProperties as
 * dtt$maxLeavesRecursion for outside callers.
 */
package org.galderen.dtt.mixin;

import com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = LeavesProperties.class, remap = false)
public interface LeavesPropertiesAccessor {
    @Invoker("maxLeavesRecursion")
    int dtt$maxLeavesRecursion();
}
