/* Stand-in for the Fabric game: loads the mod from fabric.mod.json, then grows and random-ticks a small tree. */
package stubs.fabric;

import com.dtteam.dynamictrees.api.cell.CellKit;
import com.dtteam.dynamictrees.api.cell.CellSolver;
import com.dtteam.dynamictrees.block.branch.BranchBlock;
import com.dtteam.dynamictrees.block.leaves.DynamicLeavesBlock;
import com.dtteam.dynamictrees.block.leaves.LeavesProperties;
import com.dtteam.dynamictrees.tree.TreeHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.minecraft.Block;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_5819;

public final class Game {
    public static final Block STONE = new Block(false, false);
    public static final Block GRASS = new Block(false, true);
    public static final class_2338 ROCK = new class_2338(1, 66, 0);
    public static final class_2338 DARK = new class_2338(0, 68, 0);

    public record World(class_1937 level, DynamicLeavesBlock leaves, class_2338 root) {
    }

    private Game() {
    }

    public static void main(String[] args) throws Exception {
        initialize();
        System.out.println("Initialized " + modField("id") + " " + modField("version") + " through " + modField("main"));
        World world = world();
        grow(world, new class_5819(42), 40);
        System.out.println("Leaves after " + world.level().method_8510() + " ticks:");
        leaves(world).forEach((key, hydro) -> System.out.println("  " + new class_2338.class_2339().method_16363(key) + " hydration=" + hydro));
    }

    /** Calls the `main` entrypoint of fabric.mod.json, as Fabric does. */
    public static void initialize() throws Exception {
        ((ModInitializer) Class.forName(modField("main")).getDeclaredConstructor().newInstance()).onInitialize();
    }

    /** A string field of fabric.mod.json (the first, for an array). */
    public static String modField(String key) throws IOException {
        // A regular expression pulls the key's first quoted string from the raw text, so
        // initialize runs one main entrypoint, while Fabric Loader parses the JSON and runs each
        // listed one.
        try (InputStream in = Game.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[?\\s*\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) {
                throw new IllegalStateException("fabric.mod.json has no " + key);
            }
            return m.group(1);
        }
    }

    /** A trunk of three branches on stone, one leaves block on top, a rock and a dark spot near the crown. */
    public static World world() {
        class_1937 level = new class_1937();
        DynamicLeavesBlock leaves = new DynamicLeavesBlock(new LeavesProperties(new CellKit(new CellSolver(), 3), 32));
        BranchBlock branch = new BranchBlock();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                level.method_8652(new class_2338(x, 63, z), STONE.defaultState(), 3);
            }
        }
        for (int y = 64; y <= 66; y++) {
            level.method_8652(new class_2338(0, y, 0), branch.defaultState(), 3);
        }
        level.method_8652(new class_2338(0, 64, 1), GRASS.defaultState(), 3);
        level.method_8652(ROCK, STONE.defaultState(), 3);
        level.setLight(DARK, 0);
        class_2338 root = new class_2338(0, 67, 0);
        level.method_8652(root, leaves.getLeavesProperties().getDynamicLeavesState(1), 3);
        return new World(level, leaves, root);
    }

    /** Grows the tree from its root leaves, then random-ticks three leaves a tick. */
    public static void grow(World world, class_5819 random, int ticks) {
        class_1937 level = world.level();
        world.leaves().updateAllLeaves(level, world.root(), level.method_8320(world.root()), random, false);
        for (int tick = 0; tick < ticks; tick++) {
            level.tick();
            List<Long> leaves = List.copyOf(leaves(world).keySet());
            // Three leaves are drawn from the leaves alone each tick, whereas Minecraft
            // random-ticks three random positions in every chunk section by default.
            for (int i = 0; i < 3; i++) {
                class_2338 pos = new class_2338.class_2339().method_16363(leaves.get(random.method_43048(leaves.size())));
                class_2680 state = level.method_8320(pos);
                if (TreeHelper.isLeaves(state)) {
                    world.leaves().updateLeaves(level, pos, state, random, false);
                }
            }
        }
    }

    /** The leaves of the world, by packed position, with their hydration. */
    public static Map<Long, Integer> leaves(World world) {
        Map<Long, Integer> leaves = new LinkedHashMap<>();
        world.level().blocks().forEach((key, state) -> {
            if (TreeHelper.isLeaves(state)) {
                leaves.put(key, state.method_11654(DynamicLeavesBlock.field_11199));
            }
        });
        return leaves;
    }
}
