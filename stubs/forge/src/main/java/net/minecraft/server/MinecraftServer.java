/* Stand-in for Minecraft 1.20.1's MinecraftServer (SRG member names): the overworld, a task queue and a halt flag. */
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerLevel overworld = new ServerLevel(this, new BlockPos(0, 64, 0));
    private volatile boolean running = true;

    public ServerLevel m_129783_() {
        return overworld;
    }

    /** Queues a task for the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks on the calling (server) thread; tasks queued meanwhile wait for the next call. */
    public void runTasks() {
        for (int count = tasks.size(); count > 0; count--) {
            tasks.poll().run();
        }
    }

    public void m_7570_(boolean waitForShutdown) {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
