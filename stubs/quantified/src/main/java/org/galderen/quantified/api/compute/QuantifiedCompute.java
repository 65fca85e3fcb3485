/*
 * Stand-in for the Quantified API's compute builder: it keeps its hints and runs the work on a background executor.
 */
package org.galderen.quantified.api.compute;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public final class QuantifiedCompute<T> {
    public enum Complexity { LOW, MODERATE, HIGH }

    public enum WorkloadKind { GENERIC, SPATIAL_ANALYSIS }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "quantified-compute");
        thread.setDaemon(true);
        return thread;
    });

    private final String modId;
    private final String task;
    private Supplier<T> work;
    private String key;
    private boolean background;
    private boolean threadSafe;
    private boolean mainThreadRerouting = true;
    private long dataSizeBytes;
    private int parallelUnits = 1;
    private Complexity complexity = Complexity.LOW;
    private WorkloadKind kind = WorkloadKind.GENERIC;

    public QuantifiedCompute(String modId, String task) {
        this.modId = modId;
        this.task = task;
    }

    public QuantifiedCompute<T> key(String key) { this.key = key; return this; }
    public QuantifiedCompute<T> background() { this.background = true; return this; }
    public QuantifiedCompute<T> threadSafe() { this.threadSafe = true; return this; }
    public QuantifiedCompute<T> allowMainThreadRerouting(boolean allow) { this.mainThreadRerouting = allow; return this; }
    public QuantifiedCompute<T> dataSizeBytes(long bytes) { this.dataSizeBytes = bytes; return this; }
    public QuantifiedCompute<T> parallelUnits(int units) { this.parallelUnits = units; return this; }
    public QuantifiedCompute<T> complexity(Complexity complexity) { this.complexity = complexity; return this; }
    public QuantifiedCompute<T> kind(WorkloadKind kind) { this.kind = kind; return this; }

    @SuppressWarnings("unchecked")
    public <R> QuantifiedCompute<R> work(Supplier<R> work) {
        this.work = (Supplier<T>) work;
        return (QuantifiedCompute<R>) this;
    }

    /** Runs the work on the background executor; the future completes with its result or its failure. */
    public CompletableFuture<T> submit() {
        if (work == null) {
            throw new IllegalStateException("Quantified API: task " + task + " has no work");
        }
        return CompletableFuture.supplyAsync(work, EXECUTOR);
    }
}
