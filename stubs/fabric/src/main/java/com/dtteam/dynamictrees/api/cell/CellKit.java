/* Stand-in for Dynamic Trees 1.21's CellKit: its solver and the cell a branch offers leaves. */
package com.dtteam.dynamictrees.api.cell;

public class CellKit {
    private final CellSolver solver;
    private final int branchHydration;

    public CellKit(CellSolver solver, int branchHydration) {
        this.solver = solver;
        this.branchHydration = branchHydration;
    }

    public CellSolver getCellSolver() {
        return solver;
    }

    public Cell branchCell() {
        return () -> branchHydration;
    }
}
