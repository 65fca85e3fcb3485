/*
 * Forge mod entry point for id dtt. On construction it registers with QuantifiedAPI and logs
 * whether registration was accepted and whether leaf optimization is on. The nested Events
 * subscriber adds a permission-gated stats command that prints DttMetrics.snapshot. It starts
 * either benchmark once the server has started, when the matching system property is set. It
 * forwards every server tick to DttTickBenchmark and hands the server to
 * HydrationBatchScheduler.clear on shutdown.
 */
package org.galderen.dtt;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.galderen.quantified.api.QuantifiedAPI;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The annotation uses a literal that must stay equal to MOD_ID, which is also used for the
 * container lookup and command name.
 */
@Mod("dtt")
public final class DynamicTreesTweaks {
    public static final String MOD_ID = "dtt";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    public DynamicTreesTweaks() {
        // A rejected registration is only logged; construction carries on either way.
        boolean ready = QuantifiedAPI.registerV2(MOD_ID, "Dynamic Trees: Tweaks", version());
        LOGGER.info("Quantified API {} leavesOptimizer={}",
                ready ? "ready" : "registration was rejected", DttConfig.optimizedLeaves());
    }

    private static String version() {
        // Falls back to a fixed version string when no mod container with this id is found.
        return ModList.get().getModContainerById(MOD_ID)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("0.1.0");
    }

    @Mod.EventBusSubscriber(modid = MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void registerCommands(RegisterCommandsEvent event) {
            // Registers a literal command dtt with a stats subcommand. The requires predicate
            // calls m_6761_(2) on the source, and on success the snapshot is sent back with a
            // [DTT] prefix and the command returns 1.
            event.getDispatcher().register(Commands.m_82127_(MOD_ID)
                    .then(Commands.m_82127_("stats")
                            .requires(source -> source.m_6761_(2))
                            .executes(context -> {
                                context.getSource().m_288197_(() ->
                                        Component.m_237113_("[DTT] " + DttMetrics.snapshot()), false);
                                return 1;
                            })));
        }

        @SubscribeEvent
        public static void runBenchmark(ServerStartedEvent event) {
            // Both benchmarks are queued with server.execute instead of running inside the event
            // handler. Setting dtt.benchmark also turns on DttMetrics.enabled.
            if (Boolean.getBoolean("dtt.benchmark")) {
                event.getServer().execute(() -> DttBenchmark.run(event.getServer()));
            }
            if (Boolean.getBoolean("dtt.tickBenchmark")) {
                event.getServer().execute(() -> DttTickBenchmark.start(event.getServer()));
            }
        }

        @SubscribeEvent
        public static void stopAsyncWork(ServerStoppingEvent event) {
            HydrationBatchScheduler.clear(event.getServer());
        }

        @SubscribeEvent
        public static void tickBenchmark(TickEvent.ServerTickEvent event) {
            // Called for every server tick in both phases; onTick does nothing unless a tick
            // benchmark is running.
            DttTickBenchmark.onTick(event);
        }
    }
}
