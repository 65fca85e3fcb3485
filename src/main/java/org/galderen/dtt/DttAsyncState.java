/*
 * Per-thread deferred flag: markDeferred sets it, and consumeDeferred reads it and then resets it,
 * so each mark is reported once and a stale mark cannot leak into the next call on the same
 * thread.
 */
package org.galderen.dtt;

public final class DttAsyncState {
    private static final ThreadLocal<Boolean> DEFERRED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private DttAsyncState() {}

    public static void clear() {
        DEFERRED.set(false);
    }

    public static void markDeferred() {
        DEFERRED.set(true);
    }

    public static boolean consumeDeferred() {
        boolean deferred = DEFERRED.get();
        DEFERRED.set(false);
        return deferred;
    }
}
