// Stand-in for Minecraft 1.21's ServerPlayNetworkHandler (class_3244): one player's play
// connection on the server. Packets are handled on the server thread.
package net.minecraft;

import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

public class class_3244 extends class_8609 implements GameProtocol.Listener {
    private volatile String name = "?";
    private volatile Set<String> channels = Set.of();
    private volatile boolean joined;

    public class_3244(MinecraftServer server, class_2535 connection) {
        super(server, connection);
    }

    @Override
    public void handle(GameProtocol.GamePacket packet) {
        this.field_45012.execute(() -> apply(packet));
    }

    private void apply(GameProtocol.GamePacket packet) {
        // Name and channels arrive in one play packet, and the join line only goes to stdout,
        // whereas the game takes the name at login and broadcasts the join message to players.
        if (packet instanceof GameProtocol.Join join) {
            this.name = join.name();
            this.channels = Set.of(join.channels().split(" "));
            this.joined = true;
            System.out.println(this.name + " joined the game");
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(this, payload -> send(new GameProtocol.CustomPayload(payload)), this.field_45012);
        } else if (packet instanceof GameProtocol.Chat chat) {
            System.out.println("<" + this.name + "> " + chat.text());
        } else if (packet instanceof GameProtocol.Ping) {
            send(packet);
        } else if (packet instanceof GameProtocol.Bulk bulk) {
            System.out.println("Bulk packet " + bulk.counter() + " from " + this.name);
        }
    }

    public void send(class_2596<?> packet) {
        this.field_45013.method_52906(packet, null, true);
    }

    public boolean isJoined() {
        return this.joined;
    }

    public boolean canReceive(class_2960 id) {
        return this.channels.contains(id.toString());
    }

    @Override
    public boolean method_48106() {
        return this.field_45013.isOpen();
    }

    @Override
    public void onDisconnected(class_2561 reason) {
        if (this.joined) {
            System.out.println(this.name + " left the game (" + reason + ")");
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, this.field_45012);
        }
    }
}
