// Stand-in for Minecraft 1.21's ServerNetworkIo (class_3242): the game port on loopback, the
// list of connections, and the handshake and server list ping.
package net.minecraft;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public class class_3242 {
    private final MinecraftServer server;
    private final List<class_2535> connections = new CopyOnWriteArrayList<>();
    private final EventLoopGroup group = new NioEventLoopGroup();
    private Channel listener;

    public class_3242(MinecraftServer server) {
        this.server = server;
    }

    public void bind(int port) throws InterruptedException {
        // Listens only on the loopback address, whereas the game's server binds to the address it
        // is given.
        this.listener = new ServerBootstrap()
                .group(this.group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        class_2535 connection = new class_2535();
                        class_2535.addHandlers(channel.pipeline(), GameProtocol.HANDSHAKE, GameProtocol.HANDSHAKE, connection);
                        connection.setListener((GameProtocol.Listener) packet -> handshake(connection, packet));
                        class_3242.this.connections.add(connection);
                    }
                })
                .bind(InetAddress.getLoopbackAddress(), port)
                .sync()
                .channel();
    }

    public List<class_2535> connections() {
        return this.connections;
    }

    /**
     * On the server thread: a closed connection stays listed until its disconnection has been
     * handled.
     */
    public void tick() {
        // Open connections are not ticked here, unlike the game, which ticks each open one.
        for (class_2535 connection : this.connections) {
            if (!connection.isOpen()) {
                connection.method_10768();
                if (connection.isDisconnectionHandled()) {
                    this.connections.remove(connection);
                }
            }
        }
    }

    public void stop() {
        this.listener.close().syncUninterruptibly();
        this.group.shutdownGracefully();
    }

    private void handshake(class_2535 connection, GameProtocol.GamePacket packet) {
        if (packet instanceof GameProtocol.Handshake handshake) {
            if (handshake.nextState() == 1) {
                connection.transition(GameProtocol.STATUS_C2S, GameProtocol.STATUS_S2C, (GameProtocol.Listener) next -> status(connection, next));
            } else if (handshake.nextState() == 2) {
                // Intent 2 goes straight to the play phase, whereas the game passes through login
                // and configuration first; intent 3, a transfer in the game, is refused here.
                connection.transition(GameProtocol.PLAY_C2S, GameProtocol.PLAY_S2C, new class_3244(this.server, connection));
            } else {
                connection.disconnect(class_2561.method_43471("disconnect.unknownHost"));
            }
        }
    }

    /**
     * As in the game, the connection closes once the pong is sent.
     */
    private void status(class_2535 connection, GameProtocol.GamePacket packet) {
        if (packet instanceof GameProtocol.StatusRequest) {
            connection.method_52906(new GameProtocol.StatusResponse("{\"version\":{\"name\":\"1.21\",\"protocol\":" + GameProtocol.PROTOCOL_VERSION
                    + "},\"players\":{\"max\":20,\"online\":" + this.server.playerCount() + "},\"description\":{\"text\":\"A Minecraft Server\"}}"), null, true);
        } else if (packet instanceof GameProtocol.StatusPing) {
            connection.method_52906(packet, null, true);
            connection.disconnect(class_2561.method_43471("multiplayer.status.request_handled"));
        }
    }
}
