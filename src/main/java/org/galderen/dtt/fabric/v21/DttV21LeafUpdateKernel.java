/*
 * Runs dynamic-leaves hydro updates with reusable per-thread buffers. update spreads breadth-first
 * from one leaf: each visited position checks its neighbors, tries to grow leaves into non-leaf
 * spots, and queues neighbors whose hydro is zero or not above its own. This continues until the
 * queue empties or maxLeavesRecursion positions have been visited. updateLeaves does the same
 * neighbor pass for a single position without queueing. Both route growth through tryGrowLeaves,
 * which lends the already-read state to DttV21StateHint for the duration of the grow call.
 */
package org.galderen.dtt.fabric.v21;

import com.dtteam.dynamictrees.block.leaves.DynamicLeavesBlock;
import com.dtteam.dynamictrees.block.leaves.LeavesProperties;
import com.dtteam.dynamictrees.tree.TreeHelper;

import net.minecraft.class_1936;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_5819;

import org.galderen.dtt.fabric.v21.mixin.DttV21LeavesPropertiesAccessor;

public final class DttV21LeafUpdateKernel {
    private static final class_2350[] DIRECTIONS = class_2350.values();
    /**
     * Each thread gets one set of traversal buffers, cleared at the start of each update, so
     * nothing is allocated per call once the arrays have grown.
     */
    private static final ThreadLocal<TraversalScratch> SCRATCH = ThreadLocal.withInitial(TraversalScratch::new);
    private static final ThreadLocal<class_2338.class_2339> UPDATE_POS = ThreadLocal.withInitial(class_2338.class_2339::new);

    private DttV21LeafUpdateKernel() {
    }

    public static boolean update(DynamicLeavesBlock leaves, class_1936 level, class_2338 pos, class_2680 state, class_5819 random, boolean updateHydro) {
        TraversalScratch scratch = SCRATCH.get();
        // A zero first hydro leaves nothing to spread, so false is returned before the buffers are
        // touched.
        int firstHydro = leaves.updateHydro(level, pos, state, updateHydro);
        if (firstHydro == 0) {
            return false;
        }

        LongNodeQueue queue = scratch.queue;
        PackedLongSet visited = scratch.visited;
        LeavesProperties properties = leaves.getLeavesProperties();

        queue.reset();
        visited.reset();
        queue.add(pos.method_10063(), firstHydro);

        int maxRecursion = ((DttV21LeavesPropertiesAccessor) properties).dtt$maxLeavesRecursion();
        // The cap counts distinct visited positions, not queue entries, so duplicates waiting in
        // the queue do not use it up.
        while (!queue.isEmpty() && visited.size() < maxRecursion) {
            // position() must be read before hydro(), because hydro() is what advances the head.
            long currentPacked = queue.position();
            int currentHydro = queue.hydro();
            // The same position can be queued more than once from different neighbors; only its
            // first dequeue is processed.
            if (!visited.add(currentPacked)) {
                continue;
            }

            scratch.current.method_16363(currentPacked);
            int currentChunkX = scratch.current.method_10263() >> 4;
            int currentChunkZ = scratch.current.method_10260() >> 4;

            for (class_2350 direction : DIRECTIONS) {
                // Neighbors are always checked while hydro is above 1. At 1 or below, each
                // direction passes only on the random method_43048(4) check.
                if (currentHydro > 1 || random.method_43048(4) == 0) {
                    class_2338 next = scratch.next.method_25505(scratch.current, direction);
                    long nextPacked = next.method_10063();
                    if (visited.contains(nextPacked)) {
                        continue;
                    }

                    // Same chunk as the current node is always loaded; otherwise ask the level
                    if ((next.method_10263() >> 4) == currentChunkX && (next.method_10260() >> 4) == currentChunkZ
                        || level.method_8393(next.method_10263() >> 4, next.method_10260() >> 4)) {
                        class_2680 nextState = level.method_8320(next);
                        boolean nextIsLeaves = TreeHelper.isLeaves(nextState);
                        if (!nextIsLeaves) {
                            tryGrowLeaves(leaves, level, properties, next, nextState);
                        }
                        // Non-leaf neighbors get hydro 0 and, like leaves whose update returns 0,
                        // are always queued. Once such a position is dequeued at 0, its own
                        // neighbors pass only on the random check.
                        int nextHydro = nextIsLeaves ? leaves.updateHydro(level, next, nextState, updateHydro) : 0;
                        // A neighbor whose hydro exceeds the current one is not queued. For
                        // example, current hydro 3 queues neighbors at 0, 2 or 3 but not at 4.
                        if (nextHydro == 0 || nextHydro <= currentHydro) {
                            queue.add(nextPacked, nextHydro);
                        }
                    }
                }
            }
        }

        return true;
    }

    public static int updateLeaves(DynamicLeavesBlock leaves, class_1936 level, class_2338 pos, class_2680 state, class_5819 random, boolean updateHydro) {
        int hydro = leaves.updateHydro(level, pos, state, updateHydro);
        if (hydro == 0) {
            return 0;
        }
        // Removal is checked only when hydro was not being updated. When removeIfInvalid reports
        // true, 0 is returned and the neighbor pass is skipped.
        if (!updateHydro && leaves.removeIfInvalid(state, level, pos, random)) {
            return 0;
        }

        LeavesProperties properties = leaves.getLeavesProperties();
        class_2338.class_2339 next = UPDATE_POS.get();
        // Chunk coordinates of pos; neighbors in the same chunk skip the level's chunk query.
        int chunkX = pos.method_10263() >> 4;
        int chunkZ = pos.method_10260() >> 4;

        for (class_2350 direction : DIRECTIONS) {
            if (hydro > 1 || random.method_43048(4) == 0) {
                next.method_25505(pos, direction);
                if ((next.method_10263() >> 4) == chunkX && (next.method_10260() >> 4) == chunkZ
                    || level.method_8393(next.method_10263() >> 4, next.method_10260() >> 4)) {
                    class_2680 nextState = level.method_8320(next);
                    if (!TreeHelper.isLeaves(nextState)) {
                        tryGrowLeaves(leaves, level, properties, next, nextState);
                    }
                }
            }
        }

        return hydro;
    }

    // Hands the already-read state to the grow check so it can skip a second lookup
    private static void tryGrowLeaves(DynamicLeavesBlock leaves, class_1936 level, LeavesProperties properties, class_2338 pos, class_2680 targetState) {
        DttV21StateHint.set(pos, targetState);
        try {
            leaves.growLeavesIfLocationIsSuitable(level, properties, pos, null);
        } finally {
            DttV21StateHint.clear();
        }
    }

    /**
     * Reused mutable positions: current is reloaded from each dequeued packed value, and next is
     * moved once per direction.
     */
    private static final class TraversalScratch {
        private final LongNodeQueue queue = new LongNodeQueue();
        private final PackedLongSet visited = new PackedLongSet();
        private final class_2338.class_2339 current = new class_2338.class_2339();
        private final class_2338.class_2339 next = new class_2338.class_2339();
    }

    /**
     * FIFO of packed positions with their hydro in parallel arrays; head up to tail holds the
     * pending entries.
     */
    private static final class LongNodeQueue {
        private long[] positions = new long[64];
        private int[] hydros = new int[64];
        private int head;
        private int tail;

        private void add(long position, int hydro) {
            // When the end is reached and the front has been consumed, live entries are shifted
            // down: head 10 and tail 64 leave 54 entries at 0..53. The arrays are doubled only
            // when they are full from index 0.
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
            hydros[tail++] = hydro;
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
         * Array capacity is kept, so a later traversal reuses the grown buffers.
         */
        private void reset() {
            head = 0;
            tail = 0;
        }
    }

    // Open-addressing set of packed positions; 0 marks an empty slot, so key 0 is tracked separately
    private static final class PackedLongSet {
        /**
         * Capacity stays a power of two so that hash & mask selects a slot.
         */
        private long[] keys = new long[64];
        /**
         * Records the slots filled since the last reset, so reset clears only those instead of the
         * whole table.
         */
        private int[] usedSlots = new int[64];
        private int usedCount;
        private int size;
        private boolean hasZero;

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

            // Grows before the table would reach half full, so linear probing always finds an
            // empty slot. With 64 slots, adding the 32nd key doubles the table to 128.
            if ((size + 1) * 2 >= keys.length) {
                resize();
            }

            int mask = keys.length - 1;
            int slot = hash(key) & mask;
            while (true) {
                long current = keys[slot];
                if (current == 0L) {
                    keys[slot] = key;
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

        private void reset() {
            for (int index = 0; index < usedCount; index++) {
                keys[usedSlots[index]] = 0L;
            }
            usedCount = 0;
            size = 0;
            hasZero = false;
        }

        private void resize() {
            long[] oldKeys = keys;
            keys = new long[oldKeys.length << 1];
            usedSlots = new int[keys.length];
            usedCount = 0;
            int mask = keys.length - 1;

            // Size is unchanged; only slots move, and usedSlots is rebuilt for the new table.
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
         * Folds the 64-bit key to 32 bits and mixes it, so nearby positions spread across the low
         * bits used by the mask.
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
