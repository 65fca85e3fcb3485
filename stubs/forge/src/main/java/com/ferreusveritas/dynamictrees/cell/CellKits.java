/* Stand-in for Dynamic Trees 1.20.1's CellKits and its code-driven BasicSolver. */
package com.ferreusveritas.dynamictrees.cell;

import com.ferreusveritas.dynamictrees.api.cell.Cell;
import com.ferreusveritas.dynamictrees.api.cell.CellKit;
import com.ferreusveritas.dynamictrees.api.cell.CellSolver;

public final class CellKits {
    /** Deciduous leaves: 4 next to a branch (which offers 5), then one less for each step through leaves. */
    public static final CellKit DECIDUOUS = new CellKit(new BasicSolver(new short[] {0x514, 0x413, 0x312, 0x211}));

    private CellKits() {}

    /**
     * Each code is 0xNCR: when at least C of the six values are N or more, the hydration is R. The first code that
     * holds wins; when none holds the hydration is 0.
     */
    public static int solveCell(int[] nutrients, short[] codes) {
        for (short code : codes) {
            int need = code >> 8 & 0xF;
            int found = 0;
            for (int nutrient : nutrients) {
                if (nutrient >= need) {
                    found++;
                }
            }
            if (found >= (code >> 4 & 0xF)) {
                return code & 0xF;
            }
        }
        return 0;
    }

    public static class BasicSolver implements CellSolver {
        private final short[] codes;

        public BasicSolver(short[] codes) {
            this.codes = codes;
        }

        @Override
        public int solve(Cell[] cells) {
            int[] values = new int[cells.length];
            for (int index = 0; index < cells.length; index++) {
                values[index] = cells[index].getValue();
            }
            return solveCell(values, codes);
        }
    }
}
