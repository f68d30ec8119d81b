// Stand-in for Minecraft 1.21's EncoderHandler (class_2545): writes a packet with the codec of
// its network state.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class class_2545 extends MessageToByteEncoder<class_2596<?>> {
    private final class_9127<?> field_48537;

    public class_2545(class_9127<?> state) {
        this.field_48537 = state;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void encode(ChannelHandlerContext ctx, class_2596<?> packet, ByteBuf out) {
        ((class_9139) this.field_48537.comp_2236()).encode(out, packet);
    }
}
