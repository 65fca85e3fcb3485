/* Stand-in for Dynamic Trees 1.20.1's Family: a tree species family and its twig thickness. */
package com.ferreusveritas.dynamictrees.tree.family;

public class Family {
    public static final Family NULL_FAMILY = new Family("null", 1);

    private final String name;
    private final int primaryThickness;

    public Family(String name, int primaryThickness) {
        this.name = name;
        this.primaryThickness = primaryThickness;
    }

    public boolean isValid() {
        return this != NULL_FAMILY;
    }

    public int getPrimaryThickness() {
        return primaryThickness;
    }

    @Override
    public String toString() {
        return name;
    }
}
