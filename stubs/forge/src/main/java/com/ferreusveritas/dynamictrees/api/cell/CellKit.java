/* Stand-in for Dynamic Trees 1.20.1's CellKit: hands out its leaves' cell solver. */
package com.ferreusveritas.dynamictrees.api.cell;

public class CellKit {
    private final CellSolver solver;

    public CellKit(CellSolver solver) {
        this.solver = solver;
    }

    public CellSolver getCellSolver() {
        return solver;
    }
}
