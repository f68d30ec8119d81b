// Stand-in for Minecraft 1.21's DecoderHandler (class_2543): one framed packet in, one packet
// out, decoded with the codec of its network state.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.util.List;

public class class_2543 extends ByteToMessageDecoder {
    private final class_9127<?> field_48536;

    public class_2543(class_9127<?> state) {
        this.field_48536 = state;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (!in.isReadable()) {
            return;
        }
        Object packet = this.field_48536.comp_2236().decode(in);
        if (in.isReadable()) {
            throw new DecoderException(in.readableBytes() + " bytes left after " + packet);
        }
        out.add(packet);
    }
}
