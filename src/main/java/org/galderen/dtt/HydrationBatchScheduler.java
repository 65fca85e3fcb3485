/*
 * Computes leaf hydration values off the main thread in batches and caches the results per level
 * so later lookups can reuse them. enqueue records a request in its level's pending map, keyed by
 * a signature of position, properties and neighbour states, and puts it on one shared queue. A
 * full batch is submitted at once; a smaller backlog posts a single flush task to the server.
 * submitQueued drains up to BATCH_SIZE requests into a background compute job, with at most
 * MAX_IN_FLIGHT jobs running. When a job completes, publish moves its results into the level's
 * ready map and may post applyResults back to the server thread; lookup reads the ready map
 * through a per-thread cache.
 */
package org.galderen.dtt;

import com.ferreusveritas.dynamictrees.block.leaves.DynamicLeavesBlock;
import com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties;
import com.ferreusveritas.dynamictrees.cell.CellKits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.galderen.quantified.api.QuantifiedAPI;
import org.galderen.quantified.api.compute.QuantifiedCompute;

public final class HydrationBatchScheduler {
    /**
     * Each limit reads a system property and clamps it: batch size at least 32, pending at least
     * one batch, ready cache at least four batches, and in-flight jobs between 1 and 4. For
     * example, -Ddtt.async.inFlight=10 yields 4 and 0 yields 1; the default is 2.
     */
    private static final int BATCH_SIZE = Math.max(32, Integer.getInteger("dtt.async.batchSize", 256));
    private static final int MAX_PENDING = Math.max(BATCH_SIZE, Integer.getInteger("dtt.async.maxPending", 4096));
    private static final int MAX_READY = Math.max(BATCH_SIZE * 4, Integer.getInteger("dtt.async.maxCache", 32768));
    private static final int MAX_IN_FLIGHT = Math.max(1, Math.min(4, Integer.getInteger("dtt.async.inFlight", 2)));

    /**
     * QUEUE holds requests from all levels in arrival order, and QUEUED tracks its length as a
     * counter. The counter is incremented on enqueue and decremented wherever a request is polled,
     * so enqueue can enforce MAX_PENDING without walking the queue.
     */
    private static final ConcurrentLinkedQueue<Request> QUEUE = new ConcurrentLinkedQueue<>();
    private static final ConcurrentHashMap<ServerLevel, LevelState> LEVELS = new ConcurrentHashMap<>();
    private static final AtomicInteger QUEUED = new AtomicInteger();
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();
    /**
     * Allows at most one flush task to be posted to the server at a time; the task resets it when
     * it runs.
     */
    private static final AtomicBoolean FLUSH_SCHEDULED = new AtomicBoolean();
    private static final AtomicLong BATCH_SEQUENCE = new AtomicLong();
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Each thread gets its own small cache, so hits on it need no synchronisation.
     */
    private static final ThreadLocal<LocalReadyCache> LOCAL_READY = ThreadLocal.withInitial(LocalReadyCache::new);

    private HydrationBatchScheduler() {
    }

    /**
     * Returns a cached hydration value or null. Null means either that nothing was ever enqueued
     * for this level or that no ready entry matches. The per-thread cache is checked first. A hit
     * in the shared ready map is copied into it, so repeated lookups from the same thread skip the
     * signature hash. An entry only counts if position, properties and every neighbour state
     * match, so a signature collision yields null rather than another block's value.
     */
    public static Integer lookup(ServerLevel level, BlockPos pos, LeavesProperties properties, BlockState[] neighborStates) {
        LevelState state = LEVELS.get(level);
        if (state == null) {
            return null;
        }
        long position = pos.m_121878_();
        Integer local = LOCAL_READY.get().lookup(position, properties, neighborStates);
        if (local != null) {
            DttMetrics.recordAsyncCacheHit();
            return local;
        }
        long signature = signature(position, properties, neighborStates);
        ReadyEntry entry = state.ready.get(signature);
        if (entry == null || !entry.matches(position, properties, neighborStates)) {
            return null;
        }
        LOCAL_READY.get().store(position, properties, neighborStates, entry.hydration);
        DttMetrics.recordAsyncCacheHit();
        return entry.hydration;
    }

    /**
     * Returns true when the request is queued, or is already pending with the same inputs. It
     * returns false when no async result should be awaited: a matching ready entry already exists,
     * the signature collides with a different pending request, or the queue is full.
     */
    public static boolean enqueue(ServerLevel level, DynamicLeavesBlock leaves, BlockPos pos, BlockState expectedState,
            LeavesProperties properties, BlockState[] neighborStates, int[] values, short[] codes) {
        LevelState state = LEVELS.computeIfAbsent(level, ignored -> new LevelState());
        long signature = signature(pos.m_121878_(), properties, neighborStates);
        ReadyEntry ready = state.ready.get(signature);
        if (ready != null && ready.matches(pos.m_121878_(), properties, neighborStates)) {
            return false;
        }
        Request request = new Request(level, leaves, pos, expectedState, properties, neighborStates, values, codes, signature);
        // putIfAbsent makes concurrent enqueues with the same signature coalesce onto one request.
        Request previous = state.pending.putIfAbsent(signature, request);
        if (previous != null) {
            if (previous.matches(request)) {
                DttMetrics.recordAsyncCoalesced();
                return true;
            }
            // A different request under the same signature is removed from pending, so neither is
            // tracked there. The earlier request stays in QUEUE and is still solved and published
            // when it is polled.
            state.pending.remove(signature, previous);
            return false;
        }

        // The counter is raised before the check, so concurrent callers cannot both slip past the
        // limit; an overflow is undone and the pending entry withdrawn. With the default of 4096,
        // the 4097th outstanding request falls back.
        int pending = QUEUED.incrementAndGet();
        if (pending > MAX_PENDING) {
            QUEUED.decrementAndGet();
            state.pending.remove(signature, request);
            DttMetrics.recordAsyncFallback();
            return false;
        }

        QUEUE.offer(request);
        DttMetrics.recordAsyncQueued();
        // Reaching a full batch submits from the calling thread. A smaller backlog waits for the
        // flush posted to the server, which collects everything enqueued before it runs.
        if (pending >= BATCH_SIZE) {
            submitQueued();
        } else {
            scheduleFlush(level.m_7654_());
        }
        return true;
    }

    /**
     * Empties and unregisters the pending and ready maps of every level whose m_7654_ is this
     * server. It then drains the whole shared queue, keeping QUEUED in step. Batches already in
     * flight still complete, but publish and finishFailed skip levels that are no longer in
     * LEVELS.
     */
    public static void clear(MinecraftServer server) {
        for (Map.Entry<ServerLevel, LevelState> entry : LEVELS.entrySet()) {
            if (entry.getKey().m_7654_() == server) {
                entry.getValue().pending.clear();
                entry.getValue().ready.clear();
                LEVELS.remove(entry.getKey(), entry.getValue());
            }
        }
        Request request;
        while ((request = QUEUE.poll()) != null) {
            QUEUED.decrementAndGet();
            LevelState state = LEVELS.get(request.level);
            if (state != null) {
                state.pending.remove(request.signature, request);
            }
        }
    }

    /**
     * compareAndSet lets only the first caller post a task. The flag is cleared before
     * submitQueued runs, so requests that arrive during the flush can schedule another one.
     */
    private static void scheduleFlush(MinecraftServer server) {
        if (!FLUSH_SCHEDULED.compareAndSet(false, true)) {
            return;
        }
        server.execute(() -> {
            FLUSH_SCHEDULED.set(false);
            submitQueued();
        });
    }

    /**
     * Returns without work if MAX_IN_FLIGHT jobs are already running. Each running job resubmits
     * on completion while the queue is non-empty, so the queued requests are picked up later.
     */
    private static void submitQueued() {
        if (!reserveWorker()) {
            return;
        }
        ArrayList<Request> batch = new ArrayList<>(BATCH_SIZE);
        while (batch.size() < BATCH_SIZE) {
            Request request = QUEUE.poll();
            if (request == null) {
                break;
            }
            QUEUED.decrementAndGet();
            batch.add(request);
        }
        // Another thread may have drained the queue after reserveWorker; the reserved slot must be
        // released here or IN_FLIGHT would stay raised.
        if (batch.isEmpty()) {
            IN_FLIGHT.decrementAndGet();
            return;
        }

        // Each batch gets a unique key from the sequence. The size hints scale with the batch: 256
        // requests give 18432 bytes and 1536 parallel units.
        long batchId = BATCH_SEQUENCE.incrementAndGet();
        CompletableFuture<int[]> future;
        try {
            future = QuantifiedAPI.compute(DynamicTreesTweaks.MOD_ID, "dtt.leaf-hydration")
                    .key("batch-" + batchId)
                    .background()
                    .threadSafe()
                    .allowMainThreadRerouting(false)
                    .dataSizeBytes(batch.size() * 72L)
                    .parallelUnits(batch.size() * 6)
                    .complexity(QuantifiedCompute.Complexity.MODERATE)
                    .kind(QuantifiedCompute.WorkloadKind.SPATIAL_ANALYSIS)
                    .work(() -> solve(batch))
                    .submit();
        } catch (Throwable submissionFailure) {
            // A submission that throws is handled like a failed job: the requests are released,
            // the slot is freed and any remaining queued work is retried.
            finishFailed(batch);
            IN_FLIGHT.decrementAndGet();
            if (!QUEUE.isEmpty()) {
                submitQueued();
            }
            return;
        }

        future.whenComplete((results, failure) -> {
            // Results are published only if their count equals the batch size, because publish
            // pairs results[index] with batch.get(index).
            if (failure == null && results != null && results.length == batch.size()) {
                publish(batch, results);
            } else {
                finishFailed(batch);
            }
            // The slot is released before resubmitting, so the nested submitQueued can reserve it
            // again.
            IN_FLIGHT.decrementAndGet();
            if (!QUEUE.isEmpty()) {
                submitQueued();
            }
        });
    }

    /**
     * The compare-and-set loop increments IN_FLIGHT only while it is below MAX_IN_FLIGHT. With the
     * default of 2, a third concurrent caller gets false.
     */
    private static boolean reserveWorker() {
        int active;
        do {
            active = IN_FLIGHT.get();
            if (active >= MAX_IN_FLIGHT) {
                return false;
            }
        } while (!IN_FLIGHT.compareAndSet(active, active + 1));
        return true;
    }

    /**
     * Runs on the background worker and reads only each request's values and codes. Results are
     * index-aligned with the batch.
     */
    private static int[] solve(ArrayList<Request> batch) {
        int[] results = new int[batch.size()];
        for (int index = 0; index < batch.size(); index++) {
            Request request = batch.get(index);
            results[index] = CellKits.solveCell(request.values, request.codes);
        }
        return results;
    }

    /**
     * Runs on whichever thread completes the future. Each result becomes a ready entry under its
     * signature, replacing any older entry there, and the map is trimmed after every insert. When
     * DttConfig.applyAsyncResults() is on, applying the results is posted to the server of the
     * first request's level.
     */
    private static void publish(ArrayList<Request> batch, int[] results) {
        for (int index = 0; index < batch.size(); index++) {
            Request request = batch.get(index);
            LevelState state = LEVELS.get(request.level);
            if (state == null) {
                continue;
            }
            state.pending.remove(request.signature, request);
            ReadyEntry entry = new ReadyEntry(request.position, request.properties, request.neighborStates, results[index]);
            state.ready.put(request.signature, entry);
            trimReady(state.ready);
            DttMetrics.recordAsyncCompleted();
        }
        if (!DttConfig.applyAsyncResults()) {
            return;
        }
        MinecraftServer server = batch.get(0).level.m_7654_();
        server.execute(() -> applyResults(batch, results));
    }

    /**
     * Runs on the server thread. A result is applied only if the area is loaded, the current
     * state's m_60734_ still equals expectedState's, and all six neighbours are the same state
     * instances that were captured at enqueue; otherwise the result is dropped. Blocks whose
     * leaves do not implement HydrationResultApplier are skipped.
     */
    private static void applyResults(ArrayList<Request> batch, int[] results) {
        for (int index = 0; index < batch.size(); index++) {
            Request request = batch.get(index);
            if (!request.level.isAreaLoaded(request.position, 0)) {
                continue;
            }
            BlockState current = request.level.m_8055_(request.position);
            if (current.m_60734_() != request.expectedState.m_60734_()
                    || !neighborsStillMatch(request.level, request.position, request.neighborStates)) {
                continue;
            }
            if (request.leaves instanceof HydrationResultApplier applier) {
                if (applier.dtt$applyHydrationResult(request.level, request.position, current, results[index])) {
                    DttMetrics.recordAsyncApplied();
                }
            }
        }
    }

    /**
     * Compares by reference in Direction.values() order, so expectedStates must follow that order
     * and hold one state per direction.
     */
    private static boolean neighborsStillMatch(ServerLevel level, BlockPos position, BlockState[] expectedStates) {
        for (int index = 0; index < DIRECTIONS.length; index++) {
            if (level.m_8055_(position.m_121945_(DIRECTIONS[index])) != expectedStates[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes each request from pending so a later enqueue of the same signature can try again,
     * and records one failure per request; no ready entry is written.
     */
    private static void finishFailed(ArrayList<Request> batch) {
        for (Request request : batch) {
            LevelState state = LEVELS.get(request.level);
            if (state != null) {
                state.pending.remove(request.signature, request);
            }
            DttMetrics.recordAsyncFailure();
        }
    }

    /**
     * Once the map exceeds MAX_READY, removes an eighth of that limit (at least one entry) in
     * key-iteration order. With the default of 32768, a map at 32769 entries loses 4096 and keeps
     * 28673.
     */
    private static void trimReady(ConcurrentHashMap<Long, ReadyEntry> ready) {
        if (ready.size() <= MAX_READY) {
            return;
        }
        int remove = Math.max(1, MAX_READY / 8);
        for (Long key : ready.keySet()) {
            ready.remove(key);
            if (--remove == 0) {
                return;
            }
        }
    }

    // Identity-based hash of position, properties and neighbour states.
    private static long signature(long position, LeavesProperties properties, BlockState[] states) {
        // Identity hashes tie the signature to the exact properties and state objects, in line
        // with the reference comparisons in matches. The properties hash is shifted into the high
        // half before mixing with the position. Each neighbour is folded in with an offset that
        // depends on its index, so the same states in different directions give different
        // signatures.
        long hash = mix(position ^ ((long) System.identityHashCode(properties) << 32));
        for (int index = 0; index < states.length; index++) {
            hash = mix(hash ^ (System.identityHashCode(states[index]) + 0x9E3779B97F4A7C15L * (index + 1)));
        }
        return hash;
    }

    // SplitMix64 finalizer.
    private static long mix(long value) {
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * pending maps signatures to requests awaiting a result, and ready maps them to computed
     * entries. Both are kept per level so clear can drop one server's levels.
     */
    private static final class LevelState {
        private final ConcurrentHashMap<Long, Request> pending = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<Long, ReadyEntry> ready = new ConcurrentHashMap<>();
    }

    // Per-thread direct-mapped cache of recently read results, six neighbour states per slot.
    private static final class LocalReadyCache {
        /**
         * SIZE is a power of two, so MASK selects a slot. Each slot's six neighbour states sit at
         * slot*6 in states; slot 3, for example, uses states[18] to states[23].
         */
        private static final int SIZE = 1024;
        private static final int MASK = SIZE - 1;
        private final long[] positions = new long[SIZE];
        private final LeavesProperties[] properties = new LeavesProperties[SIZE];
        private final BlockState[] states = new BlockState[SIZE * 6];
        private final int[] hydration = new int[SIZE];

        private Integer lookup(long position, LeavesProperties expectedProperties, BlockState[] expectedStates) {
            int slot = slot(position);
            // Each slot holds one position. Positions that map to the same slot overwrite each
            // other, and a miss here just falls through to the shared ready map.
            if (positions[slot] != position || properties[slot] != expectedProperties) {
                return null;
            }
            int offset = slot * 6;
            for (int index = 0; index < 6; index++) {
                if (states[offset + index] != expectedStates[index]) {
                    return null;
                }
            }
            return hydration[slot];
        }

        /**
         * Overwrites whatever entry the slot held before.
         */
        private void store(long position, LeavesProperties expectedProperties, BlockState[] expectedStates, int value) {
            int slot = slot(position);
            positions[slot] = position;
            properties[slot] = expectedProperties;
            int offset = slot * 6;
            for (int index = 0; index < 6; index++) {
                states[offset + index] = expectedStates[index];
            }
            hydration[slot] = value;
        }

        private static int slot(long position) {
            // The low ten bits of the mixed position choose among the 1024 slots.
            return (int) mix(position) & MASK;
        }
    }

    /**
     * A snapshot of one hydration job. position, neighborStates and values are copied at
     * construction, so later changes to the caller's objects do not reach the job; codes is stored
     * as given.
     */
    private static final class Request {
        private final ServerLevel level;
        private final DynamicLeavesBlock leaves;
        private final BlockPos position;
        private final BlockState expectedState;
        private final LeavesProperties properties;
        private final BlockState[] neighborStates;
        private final int[] values;
        private final short[] codes;
        private final long signature;

        private Request(ServerLevel level, DynamicLeavesBlock leaves, BlockPos position, BlockState expectedState,
                LeavesProperties properties, BlockState[] neighborStates, int[] values, short[] codes, long signature) {
            this.level = level;
            this.leaves = leaves;
            this.position = new BlockPos(position);
            this.expectedState = expectedState;
            this.properties = properties;
            this.neighborStates = neighborStates.clone();
            this.values = values.clone();
            this.codes = codes;
            this.signature = signature;
        }

        /**
         * Decides coalescing: same level and properties by reference, equal position, and
         * element-wise equal neighbour states. values and codes are not compared.
         */
        private boolean matches(Request other) {
            return this.level == other.level
                    && this.position.equals(other.position)
                    && this.properties == other.properties
                    && Arrays.equals(this.neighborStates, other.neighborStates);
        }
    }

    /**
     * Keeps the packed position and a copy of the neighbour states, so matches can confirm a
     * signature hit exactly before the hydration is returned.
     */
    private static final class ReadyEntry {
        private final long position;
        private final LeavesProperties properties;
        private final BlockState[] neighborStates;
        private final int hydration;

        private ReadyEntry(BlockPos position, LeavesProperties properties, BlockState[] neighborStates, int hydration) {
            this.position = position.m_121878_();
            this.properties = properties;
            this.neighborStates = neighborStates.clone();
            this.hydration = hydration;
        }

        private boolean matches(long position, LeavesProperties properties, BlockState[] states) {
            return this.position == position
                    && this.properties == properties
                    && Arrays.equals(this.neighborStates, states);
        }
    }
}
