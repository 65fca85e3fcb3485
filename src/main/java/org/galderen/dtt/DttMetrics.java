/*
 * Collects process-wide leaf-update statistics in lock-free counters. Synchronous calls are split
 * into optimized ones (time and visited count) and original ones (time only), each with a running
 * maximum. A separate group counts async lifecycle events. snapshot turns everything into one log
 * line, shown by the benchmarks and the stats command, and reset zeroes everything before a
 * measured run.
 */
package org.galderen.dtt;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

public final class DttMetrics {
    /**
     * True if either dtt.metrics or dtt.benchmark is set; the record methods below do not consult
     * it themselves.
     */
    private static final boolean ENABLED = Boolean.getBoolean("dtt.metrics") || Boolean.getBoolean("dtt.benchmark");

    private static final LongAdder optimizedCalls = new LongAdder();
    private static final LongAdder optimizedNanos = new LongAdder();
    private static final LongAdder optimizedVisited = new LongAdder();
    private static final LongAdder originalCalls = new LongAdder();
    private static final LongAdder originalNanos = new LongAdder();
    private static final AtomicLong optimizedMaxNanos = new AtomicLong();
    private static final AtomicLong originalMaxNanos = new AtomicLong();

    private static final LongAdder asyncQueued = new LongAdder();
    private static final LongAdder asyncCoalesced = new LongAdder();
    private static final LongAdder asyncCompleted = new LongAdder();
    private static final LongAdder asyncApplied = new LongAdder();
    private static final LongAdder asyncFallback = new LongAdder();
    private static final LongAdder asyncFailures = new LongAdder();
    private static final LongAdder asyncCacheHits = new LongAdder();

    private DttMetrics() {}

    public static boolean enabled() {
        return ENABLED;
    }

    /**
     * Each counter is reset one by one, so a record call running at the same time may land before
     * or after the reset.
     */
    public static void reset() {
        optimizedCalls.reset();
        optimizedNanos.reset();
        optimizedVisited.reset();
        originalCalls.reset();
        originalNanos.reset();
        optimizedMaxNanos.set(0L);
        originalMaxNanos.set(0L);
        asyncQueued.reset();
        asyncCoalesced.reset();
        asyncCompleted.reset();
        asyncApplied.reset();
        asyncFallback.reset();
        asyncFailures.reset();
        asyncCacheHits.reset();
    }

    public static void recordOptimized(long durationNanos, int visited) {
        optimizedCalls.increment();
        optimizedNanos.add(durationNanos);
        optimizedVisited.add(visited);
        updateMax(optimizedMaxNanos, durationNanos);
    }

    public static void recordOriginal(long durationNanos) {
        originalCalls.increment();
        originalNanos.add(durationNanos);
        updateMax(originalMaxNanos, durationNanos);
    }

    /**
     * Averages and maxima are printed in whole microseconds, truncated, so a call under 1000 ns
     * shows as 0us.
     */
    public static String snapshot() {
        long optCalls = optimizedCalls.sum();
        long baseCalls = originalCalls.sum();
        long optTotal = optimizedNanos.sum();
        long baseTotal = originalNanos.sum();
        return "leaves optimized=" + optCalls
                + " avg=" + averageMicros(optTotal, optCalls) + "us"
                + " max=" + nanosToMicros(optimizedMaxNanos.get()) + "us"
                + " visited=" + optimizedVisited.sum()
                + " original=" + baseCalls
                + " avg=" + averageMicros(baseTotal, baseCalls) + "us"
                + " max=" + nanosToMicros(originalMaxNanos.get()) + "us"
                + " qapi queued=" + asyncQueued.sum()
                + " coalesced=" + asyncCoalesced.sum()
                + " completed=" + asyncCompleted.sum()
                + " applied=" + asyncApplied.sum()
                + " cacheHits=" + asyncCacheHits.sum()
                + " fallback=" + asyncFallback.sum()
                + " failures=" + asyncFailures.sum();
    }

    public static void recordAsyncQueued() {
        asyncQueued.increment();
    }

    public static void recordAsyncCoalesced() {
        asyncCoalesced.increment();
    }

    public static void recordAsyncCompleted() {
        asyncCompleted.increment();
    }

    public static void recordAsyncApplied() {
        asyncApplied.increment();
    }

    public static void recordAsyncFallback() {
        asyncFallback.increment();
    }

    public static void recordAsyncFailure() {
        asyncFailures.increment();
    }

    public static void recordAsyncCacheHit() {
        asyncCacheHits.increment();
    }

    /**
     * Zero calls yields 0 instead of dividing by zero; otherwise integer division truncates twice,
     * for example 5_000_000 ns over 4 calls gives 1_250_000 ns per call and then 1250 us.
     */
    private static long averageMicros(long totalNanos, long calls) {
        return calls == 0L ? 0L : totalNanos / calls / 1_000L;
    }

    private static long nanosToMicros(long nanos) {
        return nanos / 1_000L;
    }

    /**
     * Compare-and-set loop that only ever raises the stored value. With 300 stored and a sample of
     * 500, the CAS writes 500. If another thread stores 700 first, the CAS fails, the next read
     * sees 700 >= 500, and the loop returns without lowering it.
     */
    private static void updateMax(AtomicLong maxHolder, long sample) {
        while (true) {
            long current = maxHolder.get();
            if (current >= sample) {
                return;
            }
            if (maxHolder.compareAndSet(current, sample)) {
                return;
            }
        }
    }
}
