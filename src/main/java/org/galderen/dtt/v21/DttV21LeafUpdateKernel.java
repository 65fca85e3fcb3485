/*
 * Runs Dynamic Trees' leaf update passes with little allocation. update walks breadth-first
 * outward from a leaf, refreshing the hydration of each leaf it reaches and trying to grow leaves
 * into non-leaf neighbours; updateLeaves does the same for only the six direct neighbours. Both
 * read each neighbour state once and pass it through DttV21StateHint into tryGrowLeaves, so the
 * growth check can skip a second read. Per-thread scratch (queue, visited set, mutable positions)
 * is reset at the start of each update call and reused, so a traversal allocates only when its
 * arrays must grow.
 */
package org.galderen.dtt.v21;

import com.dtteam.dynamictrees.block.leaves.DynamicLeavesBlock;
import com.dtteam.dynamictrees.block.leaves.LeavesProperties;
import com.dtteam.dynamictrees.tree.TreeHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.galderen.dtt.v21.mixin.DttV21LeavesPropertiesAccessor;

public final class DttV21LeafUpdateKernel {
    /**
     * Cached once because Direction.values() returns a new array on every call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * One scratch per thread; a second update on the same thread reuses the same queue and set, so
     * they are reset before use.
     */
    private static final ThreadLocal<TraversalScratch> SCRATCH = ThreadLocal.withInitial(TraversalScratch::new);
    private static final ThreadLocal<BlockPos.MutableBlockPos> UPDATE_POS =
        ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    private DttV21LeafUpdateKernel() {
    }

    /**
     * Returns false without traversing when the starting leaf's refreshed hydration is 0;
     * otherwise it explores at most maxLeavesRecursion positions and returns true.
     */
    public static boolean update(
        DynamicLeavesBlock leaves,
        LevelAccessor level,
        BlockPos pos,
        BlockState state,
        RandomSource random,
        boolean updateHydro) {
        TraversalScratch scratch = SCRATCH.get();
        // This may rewrite the starting block as a side effect; a result of 0 ends the update
        // right away.
        int firstHydro = leaves.updateHydro(level, pos, state, updateHydro);
        if (firstHydro == 0) {
            return false;
        }

        LongNodeQueue queue = scratch.queue;
        PackedLongSet visited = scratch.visited;
        LeavesProperties properties = leaves.getLeavesProperties();
        queue.reset();
        visited.reset();
        queue.add(pos.asLong(), firstHydro);

        // Caps the number of dequeued positions, not the number queued, so the queue can hold more
        // entries than this limit.
        int maxRecursion = ((DttV21LeavesPropertiesAccessor) properties).dtt$maxLeavesRecursion();
        while (!queue.isEmpty() && visited.size() < maxRecursion) {
            // position() only peeks and hydro() advances the head, so the two calls must stay in
            // this order.
            long currentPacked = queue.position();
            int currentHydro = queue.hydro();
            // Positions are marked visited when dequeued rather than when queued, so duplicates
            // can sit in the queue and are dropped here.
            if (!visited.add(currentPacked)) {
                continue;
            }
            scratch.current.set(currentPacked);
            // The arithmetic shift gives chunk coordinates even for negative positions, e.g. x =
            // -1 gives chunk -1 and x = 16 gives chunk 1.
            int currentChunkX = scratch.current.getX() >> 4;
            int currentChunkZ = scratch.current.getZ() >> 4;

            for (Direction direction : DIRECTIONS) {
                // From a node with hydro 1 or less, including non-leaf nodes queued with 0, each
                // direction is tried with a one-in-four chance.
                if (currentHydro <= 1 && random.nextInt(4) != 0) {
                    continue;
                }
                BlockPos next = scratch.next.setWithOffset(scratch.current, direction);
                long nextPacked = next.asLong();
                if (visited.contains(nextPacked)) {
                    continue;
                }
                // Only query chunk presence when the neighbor lies in a different chunk
                if (next.getX() >> 4 != currentChunkX || next.getZ() >> 4 != currentChunkZ) {
                    if (!level.hasChunk(next.getX() >> 4, next.getZ() >> 4)) {
                        continue;
                    }
                }

                BlockState nextState = level.getBlockState(next);
                // A non-leaf neighbour is offered for leaf growth; its state was read just above
                // and is handed on as a hint.
                boolean nextIsLeaves = TreeHelper.isLeaves(nextState);
                if (!nextIsLeaves) {
                    tryGrowLeaves(leaves, level, properties, next, nextState);
                }
                // Refreshing a leaf neighbour's hydration can change that block, and the returned
                // value decides whether the walk continues through it.
                int nextHydro = nextIsLeaves
                    ? leaves.updateHydro(level, next, nextState, updateHydro)
                    : 0;
                // A leaf whose hydration is higher than the current node's is not expanded, e.g.
                // current 4 and neighbour 5 is skipped while neighbour 3 is queued; non-leaves (0)
                // are always queued.
                if (nextHydro != 0 && nextHydro > currentHydro) {
                    continue;
                }
                queue.add(nextPacked, nextHydro);
            }
        }
        return true;
    }

    /**
     * Returns 0 when the leaf dries out or is removed as invalid; otherwise it returns the
     * refreshed hydration after trying growth on the direct neighbours.
     */
    public static int updateLeaves(
        DynamicLeavesBlock leaves,
        LevelAccessor level,
        BlockPos pos,
        BlockState state,
        RandomSource random,
        boolean updateHydro) {
        int hydro = leaves.updateHydro(level, pos, state, updateHydro);
        if (hydro == 0) {
            return 0;
        }
        // The validity check runs only when updateHydro is false, and only after a non-zero
        // hydration.
        if (!updateHydro && leaves.removeIfInvalid(state, level, pos, random)) {
            return 0;
        }

        LeavesProperties properties = leaves.getLeavesProperties();
        BlockPos.MutableBlockPos next = UPDATE_POS.get();
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        for (Direction direction : DIRECTIONS) {
            if (hydro <= 1 && random.nextInt(4) != 0) {
                continue;
            }
            next.setWithOffset(pos, direction);
            // Checks whether a chunk is present only when the neighbour crosses into another
            // chunk.
            if ((next.getX() >> 4 != chunkX || next.getZ() >> 4 != chunkZ)
                && !level.hasChunk(next.getX() >> 4, next.getZ() >> 4)) {
                continue;
            }
            BlockState nextState = level.getBlockState(next);
            if (!TreeHelper.isLeaves(nextState)) {
                tryGrowLeaves(leaves, level, properties, next, nextState);
            }
        }
        return hydro;
    }

    /**
     * Brackets the growth call with a state hint so isLocationSuitableForNewLeaves can use
     * targetState instead of reading the block again.
     */
    private static void tryGrowLeaves(
        DynamicLeavesBlock leaves, LevelAccessor level, LeavesProperties properties, BlockPos pos,
        BlockState targetState) {
        // Hand the already-read state to isLocationSuitableForNewLeaves to avoid a second lookup
        DttV21StateHint.set(pos, targetState);
        try {
            leaves.growLeavesIfLocationIsSuitable(level, properties, pos, null);
        } finally {
            DttV21StateHint.clear();
        }
    }

    /**
     * Holds the per-thread state for update; current and next are mutable positions reused for
     * every node and neighbour.
     */
    private static final class TraversalScratch {
        private final LongNodeQueue queue = new LongNodeQueue();
        private final PackedLongSet visited = new PackedLongSet();
        private final BlockPos.MutableBlockPos current = new BlockPos.MutableBlockPos();
        private final BlockPos.MutableBlockPos next = new BlockPos.MutableBlockPos();
    }

    /**
     * Array-backed FIFO of (packed position, hydro) pairs kept in two parallel arrays between head
     * and tail; the arrays never shrink.
     */
    private static final class LongNodeQueue {
        private long[] positions = new long[64];
        private int[] hydros = new int[64];
        private int head;
        private int tail;

        private void add(long position, int hydro) {
            // When tail reaches the end, the live entries are shifted to the front if the head has
            // advanced; for example, with capacity 64, head 10 and tail 64, 54 entries move down
            // and tail becomes 54.
            if (tail == positions.length) {
                if (head != 0) {
                    int length = tail - head;
                    System.arraycopy(positions, head, positions, 0, length);
                    System.arraycopy(hydros, head, hydros, 0, length);
                    head = 0;
                    tail = length;
                } else {
                    // When the queue has no consumed prefix to reclaim, both arrays double in
                    // length.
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
         * Only the indices are reset; old entries stay in the arrays and are overwritten as new
         * ones are added.
         */
        private void reset() {
            head = 0;
            tail = 0;
        }
    }

    /**
     * Open-addressing hash set of packed positions with linear probing; a slot holding 0 means
     * empty, so the key 0 is tracked separately.
     */
    private static final class PackedLongSet {
        private long[] keys = new long[64];
        /**
         * Records which slots were filled so reset can clear just those instead of the whole
         * table.
         */
        private int[] usedSlots = new int[64];
        private int usedCount;
        private int size;
        /**
         * Stands in for the key 0, which cannot be stored in the table because 0 marks an empty
         * slot.
         */
        private boolean hasZero;

        private boolean contains(long key) {
            if (key == 0L) {
                return hasZero;
            }
            int mask = keys.length - 1;
            int slot = hash(key) & mask;
            // The loop ends because add keeps the table under half full, so an empty slot always
            // exists.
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
                if (hasZero) {
                    return false;
                }
                hasZero = true;
                size++;
                return true;
            }
            // Keeps the load below one half; for example, with length 64 and size 31, 32 * 2 >=
            // 64, so the table grows to 128 before the insert.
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

        /**
         * Zeroes only the recorded slots, so the cost follows the size of the last traversal
         * rather than the table capacity.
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
         * Doubles the table and reinserts every non-zero key, rebuilding usedSlots to match the
         * new slot positions.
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
         * Folds the 64-bit packed position to 32 bits and mixes it, so neighbouring positions
         * spread across slots before masking.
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
