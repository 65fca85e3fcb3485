/*
 * Two accessors: solve values into a given int array, and return short codes.
 */
package org.galderen.dtt;

public interface CellSolverValuesAccess {
    int dtt$solveValues(int[] values);

    short[] dtt$codes();
}
