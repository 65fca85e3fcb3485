/* Stand-in for a NeoForge 1.21 server: constructs the @Mod class, builds a small world, grows and ticks a tree. */
package stubs.neoforge;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.dtteam.dynamictrees.api.cell.CellKit;
import com.dtteam.dynamictrees.block.branch.BranchBlock;
import com.dtteam.dynamictrees.block.leaves.DynamicLeavesBlock;
import com.dtteam.dynamictrees.block.leaves.LeavesProperties;
import com.dtteam.dynamictrees.tree.TreeHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.neoforged.fml.common.Mod;

import org.galderen.quantified.api.QuantifiedAPI;

public final class Game {
    public static final LeavesProperties OAK = new LeavesProperties(new CellKit(5), 512, 8);
    public static final DynamicLeavesBlock LEAVES = new DynamicLeavesBlock(OAK);
    public static final Block BRANCH = new BranchBlock();
    public static final Block DIRT = new Block(false);
    public static final Block STONE = new Block(false);
    public static final Block GRASS = new Block(true);
    public static final BlockPos TOP = new BlockPos(0, 5, 0);
    public static final BlockPos STONE_AT = new BlockPos(2, 4, 0);
    public static final BlockPos GRASS_AT = new BlockPos(0, 1, -1);

    private Game() {
    }

    public static void main(String[] args) throws Exception {
        Object mod = loadMod();
        String modId = mod.getClass().getAnnotation(Mod.class).value();
        System.out.println("Constructed " + mod.getClass().getName() + " for mod " + modId);
        // Quantified rejects a second registration of an id: so this one fails if the mod registered
        boolean registered = !QuantifiedAPI.registerV2(modId, "Dynamic Trees: Tweaks", "1.0.1");
        System.out.println("Quantified: " + modId + (registered ? " registered by the mod" : " NOT registered"));
        Level level = world(15);
        grow(level, new RandomSource(1), 40);
        List<BlockPos> leaves = leaves(level).stream().map(BlockPos::of)
            .sorted(Comparator.comparingInt(BlockPos::getX).thenComparingInt(BlockPos::getZ)).toList();
        System.out.println(leaves.size() + " leaves after 40 ticks, as (x,z)=hydration at each height y:");
        Map<Integer, StringBuilder> layers = new TreeMap<>(Comparator.reverseOrder());
        for (BlockPos pos : leaves) {
            layers.computeIfAbsent(pos.getY(), y -> new StringBuilder("y=" + y + ":")).append(" (" + pos.getX() + ","
                + pos.getZ() + ")=" + level.getBlockState(pos).getValue(LeavesBlock.DISTANCE));
        }
        layers.values().forEach(System.out::println);
    }

    /** Reads the mod id from neoforge.mods.toml and constructs the @Mod class with that id from the same jar. */
    public static Object loadMod() throws Exception {
        URI toml = Game.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI();
        Path root = toml.getScheme().equals("jar")
            ? FileSystems.newFileSystem(toml, Map.of()).getPath("/")
            : Path.of(toml).getParent().getParent();
        // Takes only the first modId in the file, while NeoForge loads every mods entry a
        // neoforge.mods.toml lists.
        Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"")
            .matcher(Files.readString(root.resolve("META-INF/neoforge.mods.toml")));
        if (!modId.find()) {
            throw new IllegalStateException("neoforge.mods.toml names no modId");
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // Only classes naming @Mod are loaded: mixin classes must not be
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                if (bytes.contains("Lnet/neoforged/fml/common/Mod;")) {
                    String name = root.relativize(file).toString().replace('/', '.');
                    Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()));
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && mod.value().equals(modId.group(1))) {
                        // Only a no-argument constructor is tried; NeoForge can also pass the mod
                        // event bus, the mod container or the dist to a constructor that takes
                        // them.
                        return type.getConstructor().newInstance();
                    }
                }
            }
        }
        throw new IllegalStateException("no @Mod(\"" + modId.group(1) + "\") class");
    }

    /** A dirt floor with a trunk up to TOP, a stone beside the crown and a tuft of grass at its foot. */
    public static Level world(int light) {
        Level level = new Level(light);
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                level.setBlock(new BlockPos(x, 0, z), DIRT.defaultBlockState(), 3);
            }
        }
        for (int y = 1; y < TOP.getY(); y++) {
            level.setBlock(new BlockPos(0, y, 0), BRANCH.defaultBlockState(), 3);
        }
        level.setBlock(STONE_AT, STONE.defaultBlockState(), 3);
        level.setBlock(GRASS_AT, GRASS.defaultBlockState(), 3);
        return level;
    }

    /** Grows leaves at TOP, updates them all, then random-ticks three leaves a tick. */
    public static void grow(Level level, RandomSource random, int ticks) {
        LEAVES.growLeavesIfLocationIsSuitable(level, OAK, TOP, null);
        if (TreeHelper.isLeaves(level.getBlockState(TOP))) {
            LEAVES.updateAllLeaves(level, TOP, level.getBlockState(TOP), random, false);
        }
        for (int tick = 0; tick < ticks; tick++) {
            level.tick();
            List<Long> leaves = leaves(level);
            // Picks three existing leaves from the whole world each tick; Minecraft instead
            // random-ticks randomTickSpeed positions, three by default, in each chunk section, so
            // any block there may be hit.
            for (int i = 0; i < 3 && !leaves.isEmpty(); i++) {
                BlockPos pos = BlockPos.of(leaves.get(random.nextInt(leaves.size())));
                LEAVES.updateLeaves(level, pos, level.getBlockState(pos), random, false);
            }
        }
    }

    public static List<Long> leaves(Level level) {
        return level.blocks.entrySet().stream().filter(block -> TreeHelper.isLeaves(block.getValue()))
            .map(Map.Entry::getKey).sorted().toList();
    }
}
