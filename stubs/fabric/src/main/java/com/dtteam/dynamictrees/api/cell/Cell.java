/* Stand-in for Dynamic Trees 1.21's Cell: the hydration a neighbour offers. */
package com.dtteam.dynamictrees.api.cell;

public interface Cell {
    int getValue();
}
