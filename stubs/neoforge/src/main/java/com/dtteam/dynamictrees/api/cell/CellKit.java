/* Stand-in for Dynamic Trees 1.21's CellKit: the cells of branches and leaves and the solver combining them. */
package com.dtteam.dynamictrees.api.cell;

public final class CellKit {
    public static final Cell NULL_CELL = () -> 0;

    private final int branchHydration;
    // One less than the best neighbour, so hydration falls off with distance from the branch
    private final CellSolver solver = cells -> {
        int best = 0;
        for (Cell cell : cells) {
            best = Math.max(best, cell.getValue());
        }
        return Math.max(0, best - 1);
    };

    public CellKit(int branchHydration) {
        this.branchHydration = branchHydration;
    }

    public Cell getCellForBranch() {
        return () -> branchHydration;
    }

    public Cell getCellForLeaves(int hydro) {
        return () -> hydro;
    }

    public CellSolver getCellSolver() {
        return solver;
    }
}
