/*
 * Reads the dtt.optimize.leaves system property once at class load; it defaults to true, and any
 * value other than "true" (case-insensitive) turns the optimized leaf paths off.
 */
package org.galderen.dtt.v21;

public final class DttV21Config {
    private static final boolean OPTIMIZED_LEAVES =
        Boolean.parseBoolean(System.getProperty("dtt.optimize.leaves", "true"));

    private DttV21Config() {
    }

    public static boolean optimizedLeaves() {
        return OPTIMIZED_LEAVES;
    }
}
