// Stand-in for Minecraft 1.21's MinecraftClient (class_310): joins one server over loopback TCP
// and ticks 20 times a second. Once a second it sends a ping request and a bulk packet and draws
// the HUD, which the stand-in DrawContext prints; stdin lines become chat. It exits once the
// disconnection of its closed connection has been handled.
// Arguments: HOST:PORT.
package net.minecraft;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_310 {
    private static class_310 instance;

    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public class_746 field_1724;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_642 currentServerEntry;
    private class_634 networkHandler;

    public static class_310 method_1551() {
        return instance;
    }

    public static void main(String[] args) throws Exception {
        instance = new class_310();
        instance.run(args[0]);
    }

    public class_642 method_1558() {
        return this.currentServerEntry;
    }

    public class_634 method_1562() {
        return this.networkHandler;
    }

    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    private void run(String address) throws Exception {
        String host = address.substring(0, address.lastIndexOf(':'));
        int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        UUID uuid = UUID.randomUUID();
        // The name is built from the random UUID, so a UUID starting 1a2b gives Player1a2b;
        // Minecraft takes the username from the session.
        String name = "Player" + uuid.toString().substring(0, 4);
        this.currentServerEntry = new class_642(address);
        this.field_1724 = new class_746(uuid);
        class_2535 connection = new class_2535();
        this.networkHandler = new class_634(this, connection);
        connection.setListener(this.networkHandler);

        EventLoopGroup group = new NioEventLoopGroup(1);
        Channel channel = new Bootstrap()
                .group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        class_2535.addHandlers(channel.pipeline(), GameProtocol.PLAY_S2C, GameProtocol.HANDSHAKE, connection);
                    }
                })
                .connect(host, port)
                .sync()
                .channel();
        String channels = ClientPlayNetworking.receiverIds().stream().map(class_2960::toString).collect(Collectors.joining(" "));
        channel.eventLoop().submit(() -> {
            connection.method_52906(new GameProtocol.Handshake(GameProtocol.PROTOCOL_VERSION, host, port, 2), null, true);
            connection.transition(null, GameProtocol.PLAY_C2S, this.networkHandler);
            connection.method_52906(new GameProtocol.Join(name, uuid, channels), null, true);
        }).sync();
        System.out.println("Joined " + address + " as " + name);
        Thread console = new Thread(() -> readConsole(connection), "Client console");
        console.setDaemon(true);
        console.start();

        class_332 drawContext = new class_332();
        class_9779 tickCounter = new class_9779() {
        };
        for (long tick = 0; ; tick++) {
            long started = System.currentTimeMillis();
            Runnable task;
            while ((task = this.tasks.poll()) != null) {
                task.run();
            }
            if (!connection.isOpen()) {
                connection.method_10768();
                if (connection.isDisconnectionHandled()) {
                    break;
                }
            }
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
            if (tick % 20 == 0) {
                connection.method_52906(new GameProtocol.Ping(System.currentTimeMillis()), null, true);
                connection.method_52906(new GameProtocol.Bulk(tick / 20), null, true);
                // Fabric's HudRenderCallback fires on every rendered frame; here it fires only on
                // ticks 0, 20, 40 and so on, alongside the ping and bulk packets.
                HudRenderCallback.EVENT.invoker().onHudRender(drawContext, tickCounter);
            }
            Thread.sleep(Math.max(0L, 50L - (System.currentTimeMillis() - started)));
        }
        group.shutdownGracefully();
    }

    private void readConsole(class_2535 connection) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String text = line;
                execute(() -> connection.method_52906(new GameProtocol.Chat(text), null, true));
            }
        } catch (IOException ignored) {
        }
    }
}
