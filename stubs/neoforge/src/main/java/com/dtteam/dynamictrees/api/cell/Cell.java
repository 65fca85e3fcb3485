/* Stand-in for Dynamic Trees 1.21's Cell: the hydration a block offers the leaves beside it. */
package com.dtteam.dynamictrees.api.cell;

public interface Cell {
    int getValue();
}
