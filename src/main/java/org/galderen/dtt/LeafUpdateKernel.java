/*
 * Spreads leaf hydration updates outward from a changed leaf and tries to grow leaves into
 * neighbouring non-leaf blocks. update runs a breadth-first walk that starts from the origin's
 * hydration and processes each queued position once. For each of the six directions it reads the
 * neighbour, attempts growth on non-leaves, and requeues neighbours whose hydration does not
 * exceed the current one. updateLeaves does the same for a single block without traversal. The
 * queue, visited set and mutable positions are per-thread objects reused across calls, so these
 * methods must not be reentered on the same thread while a call is running.
 */
package org.galderen.dtt;

import com.ferreusveritas.dynamictrees.api.TreeHelper;
import com.ferreusveritas.dynamictrees.block.leaves.DynamicLeavesBlock;
import com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.galderen.dtt.mixin.LeavesPropertiesAccessor;

public final class LeafUpdateKernel {
    private static final Direction[] DIRECTIONS = Direction.values();
    private static final ThreadLocal<TraversalScratch> SCRATCH = ThreadLocal.withInitial(TraversalScratch::new);
    private static final ThreadLocal<BlockPos.MutableBlockPos> UPDATE_POS = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    private LeafUpdateKernel() {
    }

    /**
     * Returns false without traversing when the origin's hydration is 0, and true otherwise. The
     * walk ends when the queue empties or the visited count reaches dtt$maxLeavesRecursion, which
     * bounds the positions processed. Timing and the visited count are recorded only when metrics
     * are enabled.
     */
    public static boolean update(DynamicLeavesBlock leaves, LevelAccessor level, BlockPos pos, BlockState state,
            RandomSource random, boolean updateHydro) {
        boolean measure = DttMetrics.enabled();
        long started = measure ? System.nanoTime() : 0L;
        TraversalScratch scratch = SCRATCH.get();

        int firstHydro = leaves.updateHydro(level, pos, state, updateHydro);
        if (firstHydro == 0) {
            if (measure) {
                DttMetrics.recordOptimized(System.nanoTime() - started, 0);
            }
            return false;
        }

        LongNodeQueue queue = scratch.queue;
        PackedLongSet visited = scratch.visited;
        LeavesProperties properties = leaves.getProperties();

        // Clears the state left by the previous call on this thread.
        queue.reset();
        visited.reset();
        queue.add(pos.m_121878_(), firstHydro);

        int maxRecursion = ((LeavesPropertiesAccessor) properties).dtt$maxLeavesRecursion();
        while (!queue.isEmpty() && visited.size() < maxRecursion) {
            // position() only peeks, while hydro() advances the head, so both are read in this
            // order for every node, including ones skipped below.
            long currentPacked = queue.position();
            int currentHydro = queue.hydro();
            // A position can be queued more than once before it is processed; later copies are
            // dropped here.
            if (!visited.add(currentPacked)) {
                continue;
            }

            scratch.current.m_122188_(currentPacked);
            // Shifting right by 4 divides block coordinates by 16 with floor rounding, so x = -1
            // falls in chunk -1.
            int currentChunkX = scratch.current.m_123341_() >> 4;
            int currentChunkZ = scratch.current.m_123343_() >> 4;
            for (Direction direction : DIRECTIONS) {
                // Hydration above 1 always spreads. At 1 or 0, each direction spreads only when
                // the random call returns 0.
                if (currentHydro > 1 || random.m_188503_(4) == 0) {
                    BlockPos next = scratch.next.m_122159_(scratch.current, direction);
                    long nextPacked = next.m_121878_();
                    if (visited.contains(nextPacked)) {
                        continue;
                    }

                    // Neighbours in the current chunk are read directly; others only when m_7232_
                    // returns true for their chunk coordinates.
                    if ((next.m_123341_() >> 4 == currentChunkX && next.m_123343_() >> 4 == currentChunkZ)
                            || level.m_7232_(next.m_123341_() >> 4, next.m_123343_() >> 4)) {
                        BlockState nextState = level.m_8055_(next);
                        boolean nextIsLeaves = TreeHelper.isLeaves(nextState);

                        if (!nextIsLeaves) {
                            tryGrowLeaves(leaves, level, properties, next, nextState);
                        }

                        // Non-leaf neighbours are queued with hydration 0. Leaves are queued when
                        // their updated hydration is 0 or no greater than the current one, so
                        // values never rise along the walk. From hydration 4, a neighbour updated
                        // to 3 is queued and one updated to 5 is not.
                        int nextHydro = nextIsLeaves ? leaves.updateHydro(level, next, nextState, updateHydro) : 0;
                        if (nextHydro == 0 || nextHydro <= currentHydro) {
                            queue.add(nextPacked, nextHydro);
                        }
                    }
                }
            }
        }

        if (measure) {
            DttMetrics.recordOptimized(System.nanoTime() - started, visited.size());
        }
        return true;
    }

    /**
     * Single-block update that returns the new hydration. If DttAsyncState.consumeDeferred()
     * reports a deferral, the value of LeavesBlock.f_54418_ already in state is returned.
     * Hydration 0, or removal by removeIfLightIsInadequate on a non-hydro update, returns 0 and
     * skips growth. Otherwise growth is attempted around pos under the same chunk and hydration
     * rules as update.
     */
    public static int updateLeaves(DynamicLeavesBlock leaves, LevelAccessor level, BlockPos pos, BlockState state,
            RandomSource random, boolean updateHydro) {
        int hydro = leaves.updateHydro(level, pos, state, updateHydro);
        if (DttAsyncState.consumeDeferred()) {
            return state.m_61143_(LeavesBlock.f_54418_);
        }
        if (hydro == 0) {
            return 0;
        }
        if (!updateHydro && leaves.removeIfLightIsInadequate(state, level, pos, random)) {
            return 0;
        }

        LeavesProperties properties = leaves.getProperties();
        BlockPos.MutableBlockPos next = UPDATE_POS.get();
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;

        for (Direction direction : DIRECTIONS) {
            if (hydro > 1 || random.m_188503_(4) == 0) {
                next.m_122159_(pos, direction);
                if ((next.m_123341_() >> 4 == chunkX && next.m_123343_() >> 4 == chunkZ)
                        || level.m_7232_(next.m_123341_() >> 4, next.m_123343_() >> 4)) {
                    BlockState nextState = level.m_8055_(next);
                    if (!TreeHelper.isLeaves(nextState)) {
                        tryGrowLeaves(leaves, level, properties, next, nextState);
                    }
                }
            }
        }
        return hydro;
    }

    /**
     * Exposes pos and its already-read state through DttStateHint only for the growth call. The
     * finally block clears the hint even if growth throws, so it cannot leak into a later call.
     */
    private static boolean tryGrowLeaves(DynamicLeavesBlock leaves, LevelAccessor level, LeavesProperties properties,
            BlockPos pos, BlockState targetState) {
        DttStateHint.set(pos, targetState);
        try {
            return leaves.growLeavesIfLocationIsSuitable(level, properties, pos, null);
        } finally {
            DttStateHint.clear();
        }
    }

    private static final class TraversalScratch {
        private final LongNodeQueue queue = new LongNodeQueue();
        private final PackedLongSet visited = new PackedLongSet();
        private final BlockPos.MutableBlockPos current = new BlockPos.MutableBlockPos();
        private final BlockPos.MutableBlockPos next = new BlockPos.MutableBlockPos();
    }

    /**
     * A FIFO of positions with parallel hydration values. When the arrays fill up, consumed
     * entries are compacted away if there are any; otherwise capacity doubles. With head 10 and
     * tail 64, for example, the 54 live entries move to indices 0 to 53.
     */
    private static final class LongNodeQueue {
        private long[] positions = new long[64];
        private int[] hydros = new int[64];
        private int head;
        private int tail;

        private void add(long position, int hydro) {
            if (tail == positions.length) {
                if (head != 0) {
                    int length = tail - head;
                    System.arraycopy(positions, head, positions, 0, length);
                    System.arraycopy(hydros, head, hydros, 0, length);
                    head = 0;
                    tail = length;
                } else {
                    int newLength = positions.length << 1;
                    long[] newPositions = new long[newLength];
                    int[] newHydros = new int[newLength];
                    System.arraycopy(positions, 0, newPositions, 0, tail);
                    System.arraycopy(hydros, 0, newHydros, 0, tail);
                    positions = newPositions;
                    hydros = newHydros;
                }
            }
            positions[tail] = position;
            hydros[tail] = hydro;
            tail++;
        }

        private boolean isEmpty() {
            return head == tail;
        }

        private long position() {
            return positions[head];
        }

        private int hydro() {
            return hydros[head++];
        }

        /**
         * Keeps the arrays and their current capacity for reuse.
         */
        private void reset() {
            head = 0;
            tail = 0;
        }
    }

    // Open-addressing set of packed positions; zero is the empty marker and is tracked separately.
    private static final class PackedLongSet {
        private long[] keys = new long[64];
        private int[] usedSlots = new int[64];
        private int usedCount;
        private int size;
        private boolean hasZero;

        /**
         * Linear probing from the hashed slot. Reaching an empty slot ends the search, because
         * keys are never removed one at a time.
         */
        private boolean contains(long key) {
            if (key == 0L) {
                return hasZero;
            }
            int mask = keys.length - 1;
            int slot = hash(key) & mask;
            while (true) {
                long current = keys[slot];
                if (current == 0L) {
                    return false;
                }
                if (current == key) {
                    return true;
                }
                slot = (slot + 1) & mask;
            }
        }

        private boolean add(long key) {
            if (key == 0L) {
                if (!hasZero) {
                    hasZero = true;
                    size++;
                    return true;
                }
                return false;
            }

            // Grows before inserting once the table would be half full; with 64 slots, adding the
            // 32nd key doubles it to 128. This keeps empty slots for probes to stop at.
            if ((size + 1) * 2 >= keys.length) {
                resize();
            }

            int mask = keys.length - 1;
            int slot = hash(key) & mask;
            while (true) {
                long current = keys[slot];
                if (current == 0L) {
                    keys[slot] = key;
                    // usedSlots records every occupied slot so reset can clear only those slots
                    // rather than the whole table.
                    usedSlots[usedCount++] = slot;
                    size++;
                    return true;
                }
                if (current == key) {
                    return false;
                }
                slot = (slot + 1) & mask;
            }
        }

        private int size() {
            return size;
        }

        /**
         * Capacity is kept, so a set that once grew stays large for later calls on this thread.
         */
        private void reset() {
            for (int index = 0; index < usedCount; index++) {
                keys[usedSlots[index]] = 0L;
            }
            usedCount = 0;
            size = 0;
            hasZero = false;
        }

        /**
         * Rehashes every nonzero key into a table twice as large and rebuilds usedSlots; size and
         * hasZero stay as they were.
         */
        private void resize() {
            long[] oldKeys = keys;
            keys = new long[oldKeys.length << 1];
            usedSlots = new int[keys.length];
            usedCount = 0;
            int mask = keys.length - 1;
            for (long key : oldKeys) {
                if (key == 0L) {
                    continue;
                }
                int slot = hash(key) & mask;
                while (keys[slot] != 0L) {
                    slot = (slot + 1) & mask;
                }
                keys[slot] = key;
                usedSlots[usedCount++] = slot;
            }
        }

        /**
         * Folds the 64-bit key into 32 bits and then mixes the bits, so nearby positions spread
         * across slots before masking.
         */
        private static int hash(long value) {
            int hash = (int) (value ^ (value >>> 32));
            hash ^= hash >>> 16;
            hash *= 0x7feb352d;
            hash ^= hash >>> 15;
            hash *= 0x846ca68b;
            return hash ^ (hash >>> 16);
        }
    }
}
