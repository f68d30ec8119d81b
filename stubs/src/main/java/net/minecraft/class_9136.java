// Stand-in for Minecraft 1.21's PacketCodecDispatcher (class_9136): a packet is its id as a
// VarInt, then the body written by the codec registered for that id.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.HashMap;
import java.util.Map;

public class class_9136<V extends class_2596<?>> implements class_9139<ByteBuf, V> {
    private final Map<Integer, class_9139<? super ByteBuf, ? extends V>> codecs = new HashMap<>();
    private final Map<Class<?>, Integer> ids = new HashMap<>();

    /**
     * Stand-in host: packets of this class get this id.
     */
    public <P extends V> class_9136<V> register(int id, Class<P> type, class_9139<? super ByteBuf, P> codec) {
        this.codecs.put(id, codec);
        this.ids.put(type, id);
        return this;
    }

    @Override
    public V decode(ByteBuf buf) {
        return method_56425(buf);
    }

    @Override
    public void encode(ByteBuf buf, V packet) {
        method_56426(buf, packet);
    }

    private V method_56425(ByteBuf buf) {
        int packetId = class_8703.method_53016(buf);
        class_9139<? super ByteBuf, ? extends V> codec = this.codecs.get(packetId);
        if (codec == null) {
            throw new DecoderException("Unknown packet id " + packetId);
        }
        return codec.decode(buf);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void method_56426(ByteBuf buf, Object packet) {
        Integer packetId = this.ids.get(packet.getClass());
        if (packetId == null) {
            throw new EncoderException("No packet id for " + packet + " in this state");
        }
        class_8703.method_53017(buf, packetId);
        ((class_9139) this.codecs.get(packetId)).encode(buf, packet);
    }
}
