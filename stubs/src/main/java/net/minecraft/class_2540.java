// Stand-in for Minecraft 1.21's PacketByteBuf (class_2540): a growable heap buffer with the
// game's VarInt and string encodings.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;
import io.netty.handler.codec.DecoderException;

import java.nio.charset.StandardCharsets;

public class class_2540 extends UnpooledHeapByteBuf {
    public class_2540() {
        super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }

    public class_2540 method_10804(int value) {
        class_8703.method_53017(this, value);
        return this;
    }

    public int method_10816() {
        return class_8703.method_53016(this);
    }

    public class_2540 method_10814(String value) {
        writeString(this, value);
        return this;
    }

    public String method_19772() {
        return readString(this);
    }

    /**
     * Stand-in host: a VarInt byte length, then UTF-8.
     */
    public static void writeString(ByteBuf buf, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        class_8703.method_53017(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public static String readString(ByteBuf buf) {
        int length = class_8703.method_53016(buf);
        // The only bound checked is the readable bytes; Minecraft also rejects strings longer than
        // its maximum length.
        if (length < 0 || length > buf.readableBytes()) {
            throw new DecoderException("String length " + length + " exceeds the buffer");
        }
        String value = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
        buf.skipBytes(length);
        return value;
    }
}
