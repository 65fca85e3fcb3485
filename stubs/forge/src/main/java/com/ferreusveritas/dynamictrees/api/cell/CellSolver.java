/* Stand-in for Dynamic Trees 1.20.1's CellSolver: turns the six neighbour cells into a hydration. */
package com.ferreusveritas.dynamictrees.api.cell;

public interface CellSolver {
    int solve(Cell[] cells);
}
