// Stand-in for Minecraft 1.21's dedicated server: the game port on loopback, 20 ticks a second
// on the server thread, and once a second a time packet and a bulk packet to every player.
// Arguments: [--port N] (default 25565); "stop" on stdin, or its end, stops it.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.GameProtocol;
import net.minecraft.class_2535;
import net.minecraft.class_3242;
import net.minecraft.class_3244;

public class MinecraftServer implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_3242 networkIo = new class_3242(this);
    private volatile boolean running = true;

    public static void main(String[] args) throws Exception {
        // The game reads its port from its server properties file; here only --port sets it.
        int port = 25565;
        for (int index = 0; index + 1 < args.length; index++) {
            if (args[index].equals("--port")) {
                port = Integer.parseInt(args[index + 1]);
            }
        }
        new MinecraftServer().run(port);
    }

    @Override
    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    public long playerCount() {
        return players().count();
    }

    private Stream<class_3244> players() {
        return this.networkIo.connections().stream()
                .map(class_2535::method_10744)
                .filter(listener -> listener instanceof class_3244 handler && handler.isJoined())
                .map(class_3244.class::cast);
    }

    private void run(int port) throws Exception {
        this.networkIo.bind(port);
        System.out.println("Server listening on 127.0.0.1:" + port);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        Thread console = new Thread(this::readConsole, "Server console");
        console.setDaemon(true);
        console.start();

        for (long tick = 0; this.running; tick++) {
            long started = System.currentTimeMillis();
            Runnable task;
            while ((task = this.tasks.poll()) != null) {
                task.run();
            }
            this.networkIo.tick();
            if (tick % 20 == 0) {
                long time = tick;
                players().forEach(handler -> {
                    handler.send(new GameProtocol.WorldTime(time));
                    handler.send(new GameProtocol.Bulk(time / 20));
                });
            }
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
            // An overrunning tick just sleeps zero, so lost time is never made up, unlike the
            // game, which ticks against a running deadline and catches up.
            Thread.sleep(Math.max(0L, 50L - (System.currentTimeMillis() - started)));
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        this.networkIo.stop();
        System.out.println("Server stopped");
    }

    private void readConsole() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = reader.readLine()) != null && !line.trim().equals("stop")) {
                // Only "stop" is a command here.
            }
        } catch (IOException ignored) {
        }
        this.running = false;
    }
}
