/*
 * Stand-in for the Quantified API's entry point: a registry of mod ids and the door to background compute.
 */
package org.galderen.quantified.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galderen.quantified.api.compute.QuantifiedCompute;

public final class QuantifiedAPI {
    private static final Map<String, String> REGISTERED = new ConcurrentHashMap<>();

    private QuantifiedAPI() {}

    /** Accepts a mod id once; a blank or repeated id is rejected. */
    public static boolean registerV2(String modId, String displayName, String version) {
        return modId != null && !modId.isBlank() && REGISTERED.putIfAbsent(modId, displayName + " " + version) == null;
    }

    /** Starts a compute task for a registered mod id; an unknown id is refused. */
    public static QuantifiedCompute<Object> compute(String modId, String task) {
        if (!REGISTERED.containsKey(modId)) {
            throw new IllegalStateException("Quantified API: mod " + modId + " is not registered");
        }
        return new QuantifiedCompute<>(modId, task);
    }
}
