/* Stand-in for Dynamic Trees 1.20.1's Cell: the hydration value a neighbour offers leaves. */
package com.ferreusveritas.dynamictrees.api.cell;

public interface Cell {
    int getValue();
}
