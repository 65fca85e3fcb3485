/*
 * Reads three flags from JVM system properties once, at class load, so changing them needs a
 * restart. Optimized and async leaves default to true; applying async results defaults to false.
 */
package org.galderen.dtt;

public final class DttConfig {
    private static final boolean OPTIMIZED_LEAVES = Boolean.parseBoolean(System.getProperty("dtt.optimize.leaves", "true"));
    private static final boolean ASYNC_LEAVES = Boolean.parseBoolean(System.getProperty("dtt.async.leaves", "true"));
    private static final boolean APPLY_ASYNC_RESULTS = Boolean.parseBoolean(System.getProperty("dtt.async.applyResults", "false"));

    private DttConfig() {}

    public static boolean optimizedLeaves() {
        return OPTIMIZED_LEAVES;
    }

    /**
     * Async leaves are off whenever optimized leaves are off, whatever dtt.async.leaves says.
     */
    public static boolean asyncLeaves() {
        return OPTIMIZED_LEAVES && ASYNC_LEAVES;
    }

    public static boolean applyAsyncResults() {
        return APPLY_ASYNC_RESULTS;
    }
}
