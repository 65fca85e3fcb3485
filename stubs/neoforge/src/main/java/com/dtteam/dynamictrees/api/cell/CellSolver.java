/* Stand-in for Dynamic Trees 1.21's CellSolver: combines the six neighbour cells into a hydration. */
package com.dtteam.dynamictrees.api.cell;

public interface CellSolver {
    int solve(Cell[] cells);
}
