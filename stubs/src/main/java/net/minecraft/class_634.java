// Stand-in for Minecraft 1.21's ClientPlayNetworkHandler (class_634): prints what the client
// receives and keeps the player list latency from the ping results.
package net.minecraft;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class class_634 implements GameProtocol.Listener {
    private final class_310 client;
    private final class_2535 connection;
    private final Map<UUID, class_640> playerList = new ConcurrentHashMap<>();

    public class_634(class_310 client, class_2535 connection) {
        this.client = client;
        this.connection = connection;
    }

    public class_640 method_2871(UUID uuid) {
        return this.playerList.get(uuid);
    }

    @Override
    public void handle(GameProtocol.GamePacket packet) {
        System.out.println("Received " + packet);
        if (packet instanceof GameProtocol.CustomPayload custom) {
            ClientPlayNetworking.receive(this.client, custom.payload());
        } else if (packet instanceof GameProtocol.Ping ping) {
            // Only the local player gets an entry, timed from its own ping echo, unlike the game,
            // which fills entries from player list packets.
            this.playerList.computeIfAbsent(this.client.field_1724.method_5667(), uuid -> new class_640())
                    .setLatency((int) (System.currentTimeMillis() - ping.time()));
        }
    }

    @Override
    public boolean method_48106() {
        return this.connection.isOpen();
    }

    @Override
    public void onDisconnected(class_2561 reason) {
        System.out.println("Disconnected: " + reason);
    }
}
