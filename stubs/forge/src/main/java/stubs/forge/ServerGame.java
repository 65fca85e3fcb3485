/*
 * Stand-in for the Forge 1.20.1 dedicated server that loads the mod: it fills ModList from mods.toml, constructs the
 * @Mod class and registers its nested FORGE-bus subscribers as FML does, builds a small world with a few Dynamic Trees
 * trees near spawn, posts the server events, ticks at 20 ticks a second (random-ticking leaves through updateLeaves)
 * and growing each tree's leaves through updateAllLeaves once a second, as tree growth does) and runs console commands
 * at permission level 4 until `stop` or a halt. -Dgame.empty=true leaves the trees out.
 */
package stubs.forge;

import com.ferreusveritas.dynamictrees.api.TreeHelper;
import com.ferreusveritas.dynamictrees.block.branch.BranchBlock;
import com.ferreusveritas.dynamictrees.block.leaves.DynamicLeavesBlock;
import com.ferreusveritas.dynamictrees.block.leaves.LeavesProperties;
import com.ferreusveritas.dynamictrees.cell.CellKits;
import com.ferreusveritas.dynamictrees.tree.family.Family;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ServerGame {
    public static final LeavesProperties OAK_LEAVES = new LeavesProperties("oak_leaves", CellKits.DECIDUOUS, false, 4);
    public static final BranchBlock OAK_BRANCH = new BranchBlock("oak_branch", new Family("oak", 1));
    public static final CommandSourceStack CONSOLE = new CommandSourceStack(4, line -> System.out.println(line));
    public static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    private static final List<Method> HANDLERS = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.m_216335_(42L);
    private static final int[][] TREES = {{0, 0}, {9, 5}, {-8, -7}};

    private ServerGame() {}

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(!Boolean.getBoolean("game.empty"));
        Thread console = new Thread(() -> readConsole(server, new BufferedReader(new InputStreamReader(System.in))), "console");
        console.setDaemon(true);
        console.start();
        run(server);
    }

    /** Loads the mods (once a JVM), builds the world and posts RegisterCommandsEvent and ServerStartedEvent. */
    public static MinecraftServer start(boolean trees) throws Exception {
        if (HANDLERS.isEmpty()) {
            loadMods();
        }
        MinecraftServer server = new MinecraftServer();
        buildWorld(server.m_129783_(), trees);
        post(new RegisterCommandsEvent(COMMANDS));
        post(new ServerStartedEvent(server));
        return server;
    }

    /** Ticks until the server halts, then posts ServerStoppingEvent. */
    public static void run(MinecraftServer server) throws InterruptedException {
        while (server.isRunning()) {
            long started = System.nanoTime();
            tick(server);
            Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - started) / 1_000_000L));
        }
        post(new ServerStoppingEvent(server));
    }

    public static void tick(MinecraftServer server) {
        post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        server.runTasks();
        ServerLevel level = server.m_129783_();
        for (Long packed : new ArrayList<>(level.positions())) {
            BlockPos pos = new BlockPos.MutableBlockPos().m_122188_(packed);
            BlockState state = level.m_8055_(pos);
            // Each leaves block gets a one-in-16 chance of updateLeaves on every tick, far more
            // often than vanilla random ticking, which picks only randomTickSpeed blocks (3 by
            // default) at random in each 16x16x16 section per tick.
            if (state.m_60734_() instanceof DynamicLeavesBlock leaves && RANDOM.m_188503_(16) == 0) {
                leaves.updateLeaves(level, pos, state, RANDOM, false);
            }
        }
        if (level.m_46467_() % 20 == 0) {
            for (int[] tree : TREES) {
                BlockPos top = new BlockPos(tree[0], 68, tree[1]);
                BlockState state = level.m_8055_(top);
                if (state.m_60734_() instanceof DynamicLeavesBlock leaves) {
                    leaves.updateAllLeaves(level, top, state, RANDOM, false);
                }
            }
        }
        level.tickTime();
        post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /** Runs one console line on the server thread's behalf; `stop` halts the server. */
    public static void command(MinecraftServer server, String line, CommandSourceStack source) {
        // The word stop is caught here and never reaches the dispatcher, so it runs with no
        // permission check, whereas vanilla registers stop as a Brigadier command that needs
        // permission level 4.
        if (line.trim().equals("stop")) {
            server.m_7570_(false);
            return;
        }
        try {
            COMMANDS.execute(line, source);
        } catch (CommandSyntaxException refused) {
            System.out.println(refused.getMessage());
        }
    }

    /** A stone floor around spawn and, with trees, three small trees: a branch trunk with leaves round its top. */
    public static void buildWorld(Level level, boolean trees) {
        for (int x = -24; x < 24; x++) {
            for (int z = -24; z < 24; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        if (trees) {
            for (int[] tree : TREES) {
                plantTree(level, tree[0], tree[1]);
            }
        }
    }

    /** A trunk from y 64 to 67 with leaves up to 3 steps from its top two blocks, 4 hydration next to it, 1 less each step. */
    public static void plantTree(Level level, int x, int z) {
        for (int y = 64; y < 68; y++) {
            level.m_7731_(new BlockPos(x, y, z), OAK_BRANCH.stateWithRadius(y < 66 ? 3 : 1), 3);
        }
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -1; dy <= 3; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    int distance = Math.abs(dx) + Math.abs(dz) + Math.min(Math.abs(dy), Math.abs(dy + 1));
                    BlockPos pos = new BlockPos(x + dx, 67 + dy, z + dz);
                    if (distance >= 1 && distance <= 3 && !TreeHelper.isBranch(level.m_8055_(pos))) {
                        level.m_7731_(pos, OAK_LEAVES.getDynamicLeavesState(5 - distance), 3);
                    }
                }
            }
        }
    }

    public static void post(Object event) {
        // Handlers run in whatever order getDeclaredMethods returned them, with no EventPriority
        // ordering and no cancellation, unlike Forge's event bus, which sorts listeners by
        // priority and skips those that do not receive canceled events.
        for (Method handler : HANDLERS) {
            if (handler.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.invoke(null, event);
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException("Event handler " + handler + " failed", failure);
                }
            }
        }
    }

    private static void readConsole(MinecraftServer server, BufferedReader input) {
        try {
            for (String line = input.readLine(); line != null; line = input.readLine()) {
                String command = line;
                server.execute(() -> command(server, command, CONSOLE));
            }
        } catch (java.io.IOException ignored) {
            // the console closed: the server runs on until it halts
        }
    }

    /** Reads META-INF/mods.toml, adds its mod to ModList and constructs the @Mod class of the same jar with that id. */
    private static void loadMods() throws Exception {
        // Only the first META-INF/mods.toml the class loader finds is read, and from it only the
        // first modId and version lines, whereas FML loads every mod file and every [[mods]] entry
        // in it.
        URL toml = ServerGame.class.getClassLoader().getResource("META-INF/mods.toml");
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes());
        }
        String modId = tomlValue(text, "modId");
        String version = tomlValue(text, "version");
        ModList.get().add(new ModContainer(modId, () -> new DefaultArtifactVersion(version)));
        String url = toml.toString();
        String root = url.substring(0, url.length() - "META-INF/mods.toml".length());
        Path base = root.startsWith("jar:")
                ? FileSystems.newFileSystem(Path.of(URI.create(root.substring(4, root.length() - 2)))).getPath("/")
                : Path.of(URI.create(root));
        List<String> modClasses;
        try (Stream<Path> files = Files.walk(base)) {
            modClasses = files.filter(file -> file.toString().endsWith(".class")).map(ServerGame::modClassName)
                    .filter(name -> name != null).toList();
        }
        for (String name : modClasses) {
            Class<?> modClass = Class.forName(name);
            if (modId.equals(modClass.getAnnotation(Mod.class).value())) {
                modClass.getConstructor().newInstance();
                // Only classes nested in the @Mod class and marked for the FORGE bus are scanned,
                // unlike FML, which registers every @Mod.EventBusSubscriber class of the mod, on
                // the MOD bus as well.
                for (Class<?> nested : modClass.getDeclaredClasses()) {
                    Mod.EventBusSubscriber subscriber = nested.getAnnotation(Mod.EventBusSubscriber.class);
                    if (subscriber != null && subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE) {
                        for (Method method : nested.getDeclaredMethods()) {
                            if (method.isAnnotationPresent(SubscribeEvent.class)) {
                                HANDLERS.add(method);
                            }
                        }
                    }
                }
            }
        }
    }

    /** The class's name when it carries @Mod, read from its bytes without loading it; otherwise null. */
    private static String modClassName(Path file) {
        try {
            ClassReader reader = new ClassReader(Files.readAllBytes(file));
            boolean[] mod = new boolean[1];
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    mod[0] |= descriptor.equals("Lnet/minecraftforge/fml/common/Mod;");
                    return null;
                }
            }, ClassReader.SKIP_CODE);
            return mod[0] ? reader.getClassName().replace('/', '.') : null;
        } catch (java.io.IOException unreadable) {
            return null;
        }
    }

    private static String tomlValue(String toml, String key) {
        Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        if (!matcher.find()) {
            throw new IllegalStateException("mods.toml has no " + key);
        }
        return matcher.group(1);
    }
}
