/* Stand-in for Dynamic Trees 1.21's CellSolver: combines the six neighbour cells into a hydration. */
package com.dtteam.dynamictrees.api.cell;

public class CellSolver {
    public int solve(Cell[] cells) {
        int best = 0;
        for (Cell cell : cells) {
            best = Math.max(best, cell.getValue());
        }
        return Math.max(best - 1, 0);
    }
}
