// Stand-in for Minecraft 1.21's packets and network states: the handshake, the server list ping
// and a small play phase with just the packets the mod's jobs need. Play ids up to 31 are the
// game's critical packets, id 40 is a bulk packet.
package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.util.Locale;
import java.util.UUID;
import java.util.function.LongFunction;
import java.util.function.ToLongFunction;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public final class GameProtocol {
    public static final int PROTOCOL_VERSION = 767;

    public static final class_9127<Listener> HANDSHAKE = new class_9127<>(new class_9136<GamePacket>()
            .register(0, Handshake.class, class_9139.method_56438((packet, buf) -> {
                class_8703.method_53017(buf, packet.protocol());
                class_2540.writeString(buf, packet.host());
                buf.writeShort(packet.port());
                class_8703.method_53017(buf, packet.nextState());
            }, buf -> new Handshake(class_8703.method_53016(buf), class_2540.readString(buf), buf.readUnsignedShort(), class_8703.method_53016(buf)))));
    public static final class_9127<Listener> STATUS_C2S = new class_9127<>(new class_9136<GamePacket>()
            .register(0, StatusRequest.class, class_9139.method_56438((packet, buf) -> {
            }, buf -> new StatusRequest()))
            .register(1, StatusPing.class, longCodec(StatusPing::time, StatusPing::new)));
    public static final class_9127<Listener> STATUS_S2C = new class_9127<>(new class_9136<GamePacket>()
            .register(0, StatusResponse.class, class_9139.method_56438((packet, buf) -> class_2540.writeString(buf, packet.json()), buf -> new StatusResponse(class_2540.readString(buf))))
            .register(1, StatusPing.class, longCodec(StatusPing::time, StatusPing::new)));
    /**
     * The client's join is a play packet here, sent right after a handshake whose next state leads
     * straight to play; in Minecraft the name and UUID travel in the login phase, and a
     * configuration phase comes before play.
     */
    public static final class_9127<Listener> PLAY_C2S = new class_9127<>(new class_9136<GamePacket>()
            .register(0, Join.class, class_9139.method_56438((packet, buf) -> {
                class_2540.writeString(buf, packet.name());
                class_2540.writeString(buf, packet.uuid().toString());
                class_2540.writeString(buf, packet.channels());
            }, buf -> new Join(class_2540.readString(buf), UUID.fromString(class_2540.readString(buf)), class_2540.readString(buf))))
            .register(1, Chat.class, class_9139.method_56438((packet, buf) -> class_2540.writeString(buf, packet.text()), buf -> new Chat(class_2540.readString(buf))))
            .register(2, Ping.class, longCodec(Ping::time, Ping::new))
            .register(40, Bulk.class, longCodec(Bulk::counter, Bulk::new)));
    public static final class_9127<Listener> PLAY_S2C = new class_9127<>(new class_9136<GamePacket>()
            .register(0, CustomPayload.class, class_9139.method_56438(GameProtocol::writePayload, GameProtocol::readPayload))
            .register(1, Ping.class, longCodec(Ping::time, Ping::new))
            .register(2, WorldTime.class, longCodec(WorldTime::time, WorldTime::new))
            .register(40, Bulk.class, longCodec(Bulk::counter, Bulk::new)));

    private GameProtocol() {
    }

    public interface Listener extends class_2547 {
        void handle(GamePacket packet);

        @Override
        default boolean method_52413(class_2596<?> packet) {
            return packet instanceof GamePacket;
        }

        @Override
        default boolean method_48106() {
            return true;
        }
    }

    public interface GamePacket extends class_2596<Listener> {
        @Override
        default void method_11054(Listener listener) {
            listener.handle(this);
        }

        @Override
        default class_9145<GamePacket> method_55846() {
            // Packet type ids come from the record's simple name in lowercase, so Ping gives
            // minecraft:ping; Minecraft defines a fixed id for each packet type.
            return new class_9145<>(class_2960.method_60655("minecraft", getClass().getSimpleName().toLowerCase(Locale.ROOT)));
        }
    }

    public record Handshake(int protocol, String host, int port, int nextState) implements GamePacket {
        @Override
        public boolean method_55943() {
            return true;
        }
    }

    public record StatusRequest() implements GamePacket {
    }

    public record StatusResponse(String json) implements GamePacket {
    }

    /**
     * The status ping and its pong.
     */
    public record StatusPing(long time) implements GamePacket {
    }

    /**
     * The client's join: its name, its UUID and the payload ids it has receivers for,
     * space-separated.
     */
    public record Join(String name, UUID uuid, String channels) implements GamePacket {
    }

    public record Chat(String text) implements GamePacket {
    }

    /**
     * The client's ping request and the server's ping result, carrying the client's send time.
     */
    public record Ping(long time) implements GamePacket {
    }

    public record WorldTime(long time) implements GamePacket {
    }

    public record Bulk(long counter) implements GamePacket {
    }

    public record CustomPayload(class_8710 payload) implements GamePacket {
    }

    private static <P> class_9139<ByteBuf, P> longCodec(ToLongFunction<P> field, LongFunction<P> factory) {
        return class_9139.method_56438((packet, buf) -> buf.writeLong(field.applyAsLong(packet)), buf -> factory.apply(buf.readLong()));
    }

    /**
     * The payload's id, then the bytes its registered codec writes.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void writePayload(CustomPayload packet, ByteBuf buf) {
        class_2960 id = packet.payload().method_56479().comp_2242();
        class_2540.writeString(buf, id.toString());
        class_9129 body = new class_9129();
        try {
            ((class_9139) PayloadTypeRegistry.Registry.PLAY_S2C.codec(id)).encode(body, packet.payload());
            buf.writeBytes(body);
        } finally {
            body.release();
        }
    }

    /**
     * Everything left in the frame becomes the payload body, with no size limit; Minecraft caps
     * the size of a custom payload.
     */
    private static CustomPayload readPayload(ByteBuf buf) {
        class_2960 id = class_2960.parse(class_2540.readString(buf));
        class_9129 body = new class_9129();
        try {
            body.writeBytes(buf);
            return new CustomPayload(PayloadTypeRegistry.Registry.PLAY_S2C.codec(id).decode(body));
        } finally {
            body.release();
        }
    }
}
