/*
 * Makes CellKits.BasicSolver implement CellSolverValuesAccess. Callers can then solve a plain int
 * array of neighbour values through CellKits.solveCell with this solver's own codes, or read those
 * codes for later solving.
 */
package org.galderen.dtt.mixin;

import com.ferreusveritas.dynamictrees.cell.CellKits;

import org.galderen.dtt.CellSolverValuesAccess;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = CellKits.BasicSolver.class, remap = false)
public abstract class CellKitsBasicSolverMixin implements CellSolverValuesAccess {
    @Shadow
    @Final
    private short[] codes;

    @Override
    public int dtt$solveValues(int[] nutrients) {
        return CellKits.solveCell(nutrients, this.codes);
    }

    @Override
    public short[] dtt$codes() {
        return this.codes;
    }
}
